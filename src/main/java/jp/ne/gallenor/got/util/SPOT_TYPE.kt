/*
 * Splits spots into NORMAL and DANGEROUS; each SPOT_CATEGORY names one of these.
 */
package jp.ne.gallenor.got.util

enum class SPOT_TYPE {
    NORMAL,DANGEROUS
}
