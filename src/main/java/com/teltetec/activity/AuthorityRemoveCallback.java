/*
 * Reuses the cancel reply handling unchanged; only the class name differs.
 */
package com.teltetec.activity;

/**
 * 删除授权的应答：与解除授权相同，关闭详情面板并重新取授权列表
 */
final class AuthorityRemoveCallback extends AuthorityCancelCallback {
	AuthorityRemoveCallback(AuthorityActivity activity) {
		super(activity);
	}
}
