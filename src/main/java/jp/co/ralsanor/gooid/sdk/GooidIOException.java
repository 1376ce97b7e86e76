/*
 * A GooidException subtype, so handlers of GooidException also catch it.
 */
package jp.co.ralsanor.gooid.sdk;

/**
 * 通信の失敗によるエラー
 */
public class GooidIOException extends GooidException {

    public GooidIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
