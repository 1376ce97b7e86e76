/*
 * Five categories, each tying an icon-type string to two drawable ids: focusResource holds the
 * category's _l image and unfocusResource its _s image.
 */
package jp.ne.gallenor.got.util

import jp.ne.gallenor.got.R

enum class BOUSAI_CATEGORY(val iconType: String, val focusResource: Int, val unfocusResource: Int) {

    POLICE("got_help_img_police", R.drawable.got_imakoko_bousai_police_l, R.drawable.got_imakoko_bousai_police_s),
    HOSPITAL("got_help_img_hospital", R.drawable.got_imakoko_bousai_hospital_l, R.drawable.got_imakoko_bousai_hospital_s),
    FIRE("got_help_img_fire", R.drawable.got_imakoko_bousai_fire_l, R.drawable.got_imakoko_bousai_fire_s),
    /**
     * EVACUATION and LOCAL use the hinan and jichitai drawables, so their drawable names do not
     * share a word with the entry or its iconType.
     */
    EVACUATION("got_help_img_evacuation", R.drawable.got_imakoko_bousai_hinan_l, R.drawable.got_imakoko_bousai_hinan_s),
    LOCAL("got_help_img_local", R.drawable.got_imakoko_bousai_jichitai_l, R.drawable.got_imakoko_bousai_jichitai_s)

}
