/*
 * Reports an operation's result, its failure, or its cancellation.
 */
package jp.co.ralsanor.gooid.sdk;

/**
 * GooidManagerの処理結果を受け取るコールバック
 *
 * @param <T> 結果の型
 */
public interface GooidManagerCallback<T> {

    void onSuccess(T result);

    void onError(GooidException e);

    void onCancel();
}
