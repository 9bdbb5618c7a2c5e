package cn.com.selmetix.filesync.server.intf.model;

/**
 * The user behind a session, as returned by IAuth.getUserInfo. No caller reads its contents.
 */
public class UserInfo {
}
