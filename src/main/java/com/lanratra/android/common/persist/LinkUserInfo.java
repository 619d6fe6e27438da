package com.lanratra.android.common.persist;

/**
 * A linked user (teacher or class member) in SchoolLinkList; no member of it is read yet.
 */
public class LinkUserInfo {
}
