/*
 * Lists spot categories, each with a numeric id, a NORMAL or DANGEROUS spot type, and a Japanese
 * display name.
 */
package jp.ne.gallenor.got.util

enum class SPOT_CATEGORY(val id: Int, val spotType: SPOT_TYPE, val categoryName: String) {
    HOME(1, SPOT_TYPE.NORMAL,"自宅"),
    SCHOOL(2, SPOT_TYPE.NORMAL,"学校"),
    LESSION(3, SPOT_TYPE.NORMAL,"習い事"),
    SCHOOL_CHILD(4, SPOT_TYPE.NORMAL,"学童"),
    FRIEND_HOME(5, SPOT_TYPE.NORMAL,"友達の家"),
    PARK(6, SPOT_TYPE.NORMAL,"公園"),
    OTHER_NORMAL(7, SPOT_TYPE.NORMAL,"その他"),
    STRANGERS(8, SPOT_TYPE.DANGEROUS,"不審者"),
    RAISE_VOICE(9, SPOT_TYPE.DANGEROUS,"声かけ"),
    MOLESTER(10, SPOT_TYPE.DANGEROUS,"ちかん"),
    ACCIDENT(11, SPOT_TYPE.DANGEROUS,"事故"),
    /**
     * This entry and OTHER_NORMAL share the name その他, so only id or spotType tells them apart.
     */
    OTHER_DANGER(12, SPOT_TYPE.DANGEROUS,"その他")

}
