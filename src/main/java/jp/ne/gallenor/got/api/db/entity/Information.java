/*
 * A plain holder for one notice: an int type, a title, a description and a url, each stored
 * exactly as the setter receives it.
 */
package jp.ne.gallenor.got.api.db.entity;

/**
 * お知らせ・防災情報 (/v1/users/{id}/information の 1 件)
 */
public class Information {

    /**
     * type is a bare int, and the code that fills it decides which values it takes and what each
     * one means.
     */
    private int type;
    private String title;
    private String description;
    private String url;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
