/*
 * Mutable holder for one item's id, content, url and post date, all kept as strings.
 */
package jp.ne.gallenor.got.model

class NewModel(var id: String, var content: String,var url: String,var postDate: String){
}
