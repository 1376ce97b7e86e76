/*
 * Pages through drawable resource ids, creating a plain ImageView for each page and using that
 * view itself as the page's key object.
 */
package jp.ne.gallenor.got.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter

/**
 * One page per drawable id: the room icons that EditLightFragment pages through.
 */
class PageImageAdapter(var list: ArrayList<Int>) : PagerAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // An identity check is enough because instantiateItem returns the very view it added.
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        imageView.setImageResource(list[position])
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key object is the page's view, so it is removed from the container directly.
        container.removeView(`object` as View)
    }
}
