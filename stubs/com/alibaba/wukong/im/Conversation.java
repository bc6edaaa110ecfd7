// Stand-in for the WuKong IM SDK (not served here): a conversation of a type with some users.
package com.alibaba.wukong.im;

import java.io.Serializable;

public class Conversation implements Serializable {

	public final int mtype;
	public final Long[] mids;

	Conversation(int type, Long[] ids) {
		mtype = type;
		mids = ids;
	}
}
