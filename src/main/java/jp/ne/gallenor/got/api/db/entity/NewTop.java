/*
 * One entry of top-page news: an int id, the content text, a url, and the post date, which is kept
 * as a String exactly as received, with no parsing or format check.
 */
package jp.ne.gallenor.got.api.db.entity;

/**
 * トップのお知らせ (/v1/news/top の 1 件)
 */
public class NewTop {

    private int id;
    private String content;
    private String postDate;
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPostDate() {
        return postDate;
    }

    public void setPostDate(String postDate) {
        this.postDate = postDate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
