/*
 * Declares an empty package-private class with no fields or methods.
 */
package jp.ne.gallenor.got.bluetooth;

class Body {

}
