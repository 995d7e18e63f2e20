package app.internal;

/**
 * Empty object held by RemoteSettings.
 */
public final class LockObject {
}
