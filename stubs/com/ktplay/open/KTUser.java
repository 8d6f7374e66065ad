/*
 * Stand-in for the KTPlay community SDK (com.ktplay.open.KTUser), which is not published on any registry.
 * A community account; nobody is ever logged in here.
 */
package com.ktplay.open;

public interface KTUser {
    String getGameUserId();
}
