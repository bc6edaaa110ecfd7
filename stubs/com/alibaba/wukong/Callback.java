// Stand-in for the WuKong IM SDK (not served here): the callback of its calls.
package com.alibaba.wukong;

public interface Callback<T> {

	void onSuccess(T result);

	void onProgress(T result, int progress);

	void onException(String code, String reason);
}
