/*
 * Callbacks for choosing a photo source, either the camera or the album.
 */
package jp.ne.gallenor.got.interfaces

interface IOnSelectPhotoListener {

    fun onSelectCamera()

    fun onSelectAlbum()
}
