// Stand-in for the WuKong IM SDK (not served here): not logged in until login() is called.
package com.alibaba.wukong.auth;

public class AuthService {

	private boolean mlogin;

	public boolean isLogin() {
		return mlogin;
	}

	public void login() {
		mlogin = true;
	}
}
