package org.zx.AuthComp;

/** The account app's service, bound by action org.zx.AuthComp.IMyService: the signed-in user. */
interface IMyService {
    String getUser();
}
