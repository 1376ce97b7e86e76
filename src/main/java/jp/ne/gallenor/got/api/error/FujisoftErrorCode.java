/*
 * Maps numeric result codes to user-facing messages, some of them empty. getInstance resolves a
 * code by scanning values() in declaration order and falls back to Fail1 when nothing matches.
 */
package jp.ne.gallenor.got.api.error;

public enum FujisoftErrorCode {
    Success(0, ""),
    Fail1(1, ""),
    Fail1000(1000, ""),
    Fail1001(1001, "ログイン情報が正しくありません。"),
    Fail1002(1002, "ログインアカウントが登録されていません。"),
    Fail1003(1003, "Access Tokenの有効期限が切れています。"),
    Fail1004(1004, "指定したユーザは既に存在しています。"),
    Fail1005(1005, "ログイン情報が正しくありません。"),
    Fail1006(1006, "timestampを設定してください。"),
    Fail1007(1007, "Timestampの有効期限が切れています。"),
    Fail1008(1008, "Client_id を設定してください。"),
    Fail1009(1009, "Client_id の有効期限が切れています。"),
    Fail1010(1010, "Client_id が間違えています。"),
    Fail1011(1011, "Sign を設定してください。"),
    Fail1012(1012, "Signが間違っています"),
    Fail1013(1013, "ログインしていません。"),
    Fail1014(1014, "アクセス権限がありません。"),
    Fail1015(1015, "パスワードが間違えています。"),
    Fail1016(1016, "指定したユーザが存在していません。"),
    Fail1017(1017, "指定したユーザは正しくありません。"),
    Fail2000(2000, "システム異常"),
    Fail3001(3001, "指定したデバイスは既に登録されています。"),
    Fail3002(3002, "指定したデバイスが存在していません。"),
    Fail3003(3003, "指定したデバイスが登録されていません。"),
    Fail3004(3004, "サーバー とデバイスの設定情報が同期されていません。"),
    Fail3005(3005, "未使用"),
    Fail3006(3006, "指定したデバイスは既に登録されています。");


    public int code;

    public String message;

    FujisoftErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Linear scan over every constant: 3006 gives Fail3006, while an unknown code such as 42 gives
     * Fail1, the same result as a real code 1, so callers cannot tell them apart.
     */
    public static FujisoftErrorCode getInstance(int code) {
        for (FujisoftErrorCode errorCode : FujisoftErrorCode.values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return FujisoftErrorCode.Fail1;
    }
}
