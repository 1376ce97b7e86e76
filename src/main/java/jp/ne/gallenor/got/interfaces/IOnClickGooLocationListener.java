/*
 * Click callbacks: four handlers receive the tapped item's int position, and onClickHelp takes no
 * argument.
 */
package jp.ne.gallenor.got.interfaces;

public interface IOnClickGooLocationListener {
    public void onClickLocation(int position);

    public void onEnergySetting(int postion);

    public void onSpotSetting(int postion);

    public void onClickNotification(int position);

    public void onClickHelp();
}
