package jp.ne.gallenor.got

/**
 * Hands the activity to LogoutCompleteListener, which finishes the logout on it.
 */
class LogoutHandler(val activity: MainActivity)
