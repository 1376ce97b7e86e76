/*
 * Turns up to five raw credential values into HttpCookie objects and arranges them into two sets:
 * one for plain HTTP requests (NGAUTH2, NGPID2, PKGID2) and one for HTTPS requests that also
 * carries NGAUTHSSL and NGN4G. The constructor does all the work, and every later method only
 * reads the arrays it builds. Those methods render the arrays as a header-style string or a
 * name=value array, or look up one value by cookie name. A user ID for Google Analytics is kept
 * alongside and filled in later through a package-private setter.
 */
package jp.co.ralsanor.gooid.sdk;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * GooIDクレデンシャルデータ管理クラス<br>   
 * GooIDログイン等に紐づくCookie情報(GooIDサーバのResponse内ヘッダ)から、必要なデータを抽出保持
 *
 */
public class GooidTicket {
	/**
	 * GooIDクレデンシャルのCookie key<br>
	 * HTTPリクエストで必要なクッキー
	 */
	public static final String NAME_NGAUTH2 = "NGAUTH2";
	/**
	 * These names are also the case labels in getCookieValue, so they must stay compile-time
	 * constants.
	 */
	public static final String NAME_NGPID2 = "NGPID2";
	public static final String NAME_PKGID2 = "PKGID2";
	public static final String NAME_NGAUTHSSL = "NGAUTHSSL";
	public static final String NAME_NGN4G = "NGN4G";
	
	/**
	 * Each of these stays null when its value was missing at construction, and getCookieValue
	 * relies on that to return null.
	 */
	private HttpCookie ngauth2;
	private HttpCookie ngauthssl;
	private HttpCookie ngpid2;
	private HttpCookie pkgid2;
	private HttpCookie ngn4g;
	/**
	 * Both arrays are built once in the constructor and returned as-is by the getters, so changing
	 * an element changes what the string methods produce later.
	 */
	private HttpCookie[] httpCookies;
	private HttpCookie[] httpsCookies;
    /**
     * Google Analytics送信用のユーザーID
     */
    private String userIdForGa;
	
	/**
	 * The order of the blocks below fixes the cookie order: the HTTPS set is NGAUTH2, NGAUTHSSL,
	 * NGPID2, PKGID2, NGN4G, and the HTTP set is NGAUTH2, NGPID2, PKGID2, each skipping absent
	 * values.
	 */
	protected GooidTicket(String ngauth2Value, String ngauthsslValue, String ngpid2Value, String pkgid2Value, String ngn4gValue){
		List<HttpCookie> httpCookiesList = new ArrayList<HttpCookie>();
		List<HttpCookie> httpsCookiesList = new ArrayList<HttpCookie>();
		
		// NGAUTH2
		if(ngauth2Value!=null && !ngauth2Value.equals("null")){
			// Cookieインスタンス生成
			ngauth2 = new HttpCookie(NAME_NGAUTH2, ngauth2Value);
			// The same instance goes into both lists, so the domain and path set on the HTTPS
			// cookies below also apply to the HTTP copy.
			httpCookiesList.add(ngauth2);
			httpsCookiesList.add(ngauth2);
		}
		
		// NGAUTHSSL
		if(ngauthsslValue!=null && !ngauthsslValue.equals("null")){
			// Cookieインスタンス生成
			this.ngauthssl = new HttpCookie(NAME_NGAUTHSSL, ngauthsslValue);
			// NGAUTHSSL goes only into the HTTPS set.
			httpsCookiesList.add(ngauthssl);
		}
		
		// NGPID2
		if(ngpid2Value!=null && !ngpid2Value.equals("null")){
			// Cookieインスタンス生成
			ngpid2 = new HttpCookie(NAME_NGPID2, ngpid2Value);
			httpCookiesList.add(ngpid2);
			httpsCookiesList.add(ngpid2);
		}
		
		// PKGID2
		if(pkgid2Value!=null && !pkgid2Value.equals("null")){
			// Cookieインスタンス生成
			pkgid2 = new HttpCookie(NAME_PKGID2, pkgid2Value);
			httpCookiesList.add(pkgid2);
			httpsCookiesList.add(pkgid2);
		}
		
		// NGN4G
		if(ngn4gValue!=null && !ngn4gValue.equals("null")){
			// Cookieインスタンス生成
			this.ngn4g = new HttpCookie(NAME_NGN4G, ngn4gValue);
			// NGN4G goes only into the HTTPS set.
			httpsCookiesList.add(ngn4g);
		}
		
		// http用 cookies
		httpCookies = httpCookiesList.toArray(new HttpCookie[0]);
		
		// https用cookies
		httpsCookies = httpsCookiesList.toArray(new HttpCookie[0]);
 		
		// Setting the flags after toArray still works because the array holds the same cookie
		// instances.
		if(ngauthssl!=null) ngauthssl.setSecure(true);
		if(ngn4g!=null) ngn4g.setSecure(true);

		// The HTTPS set contains every cookie created, so this loop gives all of them, including
		// the HTTP ones, the SDK domain and path.
		for(HttpCookie cookie : httpsCookies){
			cookie.setDomain(GooidConst.GOOIDTICKET_DOMAIN);
			cookie.setPath(GooidConst.GOOIDTICKET_PATH);
		}
	}
	
	public HttpCookie[] getHttpCookies(){
		return httpCookies;
	}
	
	public HttpCookie[] getHttpsCookies(){
		return httpsCookies;
	}
	
	/**
	 * Cookieをまとめて文字列化
	 * <br>
	 * @return Cookie文字列(http用)
	 */
	public String getHttpCookieString(){
		// With NGAUTH2=a and NGPID2=b this yields "NGAUTH2=a;NGPID2=b;", with a trailing semicolon
		// and no spaces; no cookies gives an empty string. Domain, path and the secure flag are
		// not included.
		StringBuilder sb = new StringBuilder();
		for(HttpCookie cookie:httpCookies){
			sb.append(cookie.getName()).append("=").append(cookie.getValue())
			.append(";");
		}
		return sb.toString();
	}
	
	/**
	 * Cookieをまとめて文字列化
	 * <br>
	 * @return Cookie文字列(https用)
	 */
	public String getHttpsCookieString(){
		StringBuilder sb = new StringBuilder();
		for(HttpCookie cookie:httpsCookies){
			sb.append(cookie.getName()).append("=").append(cookie.getValue())
			.append(";");
		}
		return sb.toString();
	}
	
	/**
	 * Cookieを文字列配列にして返す 
	 * @return Cookie文字列配列(http用)
	 */
	public String[] getHttpCookieStringArray(){
		// Each element is "NAME=value" with no separator; an empty set gives a zero-length array.
		String[] cookies = new String[httpCookies.length];
		for(int i=0;i<httpCookies.length;i++){
			cookies[i] = httpCookies[i].getName() + "=" + httpCookies[i].getValue();
		}
		return cookies;
	}
	
	/**
	 * Cookieを文字列配列にして返す
	 * @return Cookie文字列配列(https用)
	 */
	public String[] getHttpsCookieStringArray(){
		String[] cookies = new String[httpsCookies.length];
		for(int i=0;i<httpsCookies.length;i++){
			cookies[i] = httpsCookies[i].getName() + "=" + httpsCookies[i].getValue();
		}
		return cookies;		
	}
	
	/**
	 * Cookieの値を返す<br>
	 * 対象のキーが存在しない場合はNULLを返す<br>
	 * @param key Cookie名
	 * @return Cookieの値
	 */
	public String getCookieValue(String key){
		// A switch on a null String throws NullPointerException, and an unknown name returns null,
		// just like an absent cookie.
		switch(key){
		case NAME_NGAUTH2:
			return (ngauth2==null)?null:ngauth2.getValue();
		case NAME_NGPID2:
			return (ngpid2==null)?null:ngpid2.getValue();
		case NAME_PKGID2:
			return (pkgid2==null)?null:pkgid2.getValue();
		case NAME_NGAUTHSSL:
			return (ngauthssl==null)?null:ngauthssl.getValue();
		case NAME_NGN4G:
			return (ngn4g==null)?null:ngn4g.getValue();
		default:
			return null;
		}
	}
	
	/**
	 * Google Analytics送信用のユーザーID(UID)をgetする.
	 * 
	 * @return userIdForGa
	 */
	public String getUserIdForGa(){
	    return userIdForGa;
	}
	
	/** Google Analytics送信用のユーザーID(UID)をsetする.
	 *   
	 * @param userIdForGa UID
	 */
	void setUserIdForGa(String userIdForGa){
	      // Package-private, so only SDK code in this package fills it; it stays null until then.
	      this.userIdForGa = userIdForGa;
	}
	
	@Override
	public String toString(){
		// Uses the HTTPS form, the larger of the two sets.
		return getHttpsCookieString();
	}
}
