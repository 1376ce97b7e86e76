/*
 * Holds the application-wide state: a static reference to the running App, a handler for RxJava
 * errors that have no subscriber, and a lazily built analytics tracker. onCreate must run first,
 * because it sets both instance and analytics.
 */
package jp.ne.gallenor.got

import android.app.Application
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import io.reactivex.plugins.RxJavaPlugins

class App : Application() {
    var currentActivity: AppCompatActivity? = null

    private var tracker: Tracker? = null
    private lateinit var analytics: GoogleAnalytics

    override fun onCreate() {
        super.onCreate()
        // Until this runs, reading App.instance throws UninitializedPropertyAccessException.
        App.setInstance(this)

        // 配信先のないRxJavaのエラーを警告ログに出す
        RxJavaPlugins.setErrorHandler { e ->
            Log.w("jp.ne.gallenor.got", "RxJavaFatal: " + e,  e)
        }
        analytics = GoogleAnalytics.getInstance(this)
    }

    /**
     * Builds the tracker on the first call and returns that same tracker on every later call.
     */
    fun getTracker(): Tracker? {
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker)
        }
        return tracker
    }


    companion object {
        lateinit var instance: App
            private set

        private fun setInstance(app: App) {
            instance = app
        }
    }

}
