/*
 * Unchecked, so callers need not declare it; it carries a message and optionally the underlying
 * cause.
 */
package jp.co.ralsanor.gooid.sdk;

/**
 * goo ID SDKの処理で発生したエラー
 */
public class GooidException extends RuntimeException {

    public GooidException(String message) {
        super(message);
    }

    public GooidException(String message, Throwable cause) {
        super(message, cause);
    }
}
