/*
 * Drives preloaded sounds through one digital-output component, with one output pin per alias in
 * the "sounds" map, each parsed from its pad string. configBuilder registers all of these pins
 * under the component id. playSound sends the play value at once and the stop value one second
 * later, so each sound is pulsed rather than left on.
 */
package com.raldalia.platform.toy.ble.dialog;

import android.os.Handler;

import com.raldalia.platform.toy.RaldaliaToy;
import com.raldalia.platform.toy.ble.ConfigurationUtil;
import com.raldalia.platform.toy.controller.PreloadedSoundController;

import java.util.HashMap;
import java.util.Map;

class DialogBLEPreloadedSoundController extends PreloadedSoundController
    implements ConfigurationBuilder.DialogConfigurator {

  private Handler mHandler;
  private Map<String, DialogPinConfig> mSoundNameToPinConfig;
  private DialogToy mDialogToy;
  private int mComponentId;

  public DialogBLEPreloadedSoundController(Map<String, Object> configuration,
      RaldaliaToy toy, int componentId) {
    super(configuration, toy);
    mComponentId = componentId;
    mDialogToy = (DialogToy) toy;
    mSoundNameToPinConfig = new HashMap<>();
    // A Handler built with no arguments binds to the looper of the thread running this
    // constructor, so every delayed stop runs on that thread.
    mHandler = new Handler();
    Map<String, String> sounds = ConfigurationUtil.getMapOfStrings(ConfigurationUtil.getMap(configuration, "sounds"));
    for (String soundAlias : sounds.keySet()) {
      String pad = sounds.get(soundAlias);
      DialogPinConfig pinConfig = new DialogPinConfig(pad, "output");
      mSoundNameToPinConfig.put(soundAlias, pinConfig);
    }
  }

  @Override
  public void configBuilder(ConfigurationBuilder configurationBuilder) {
    // The value 1 stands for sound off, so all sound pins start idle.
    int initialValueSoundOff = 1;
    configurationBuilder.addDigitalOut(mComponentId, mSoundNameToPinConfig, initialValueSoundOff);
  }

  @Override
  public void playSound(final String soundName) {
    mDialogToy.getCommunication().sendDigitalOutData(mComponentId, getConfiguredValueForSound(soundName, SoundConfig.PLAY));
    // Each call posts its own stop, so two quick plays of one sound send two stops, and the first
    // stop lands one second after the first play.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        mDialogToy.getCommunication().sendDigitalOutData(mComponentId, getConfiguredValueForSound(soundName, SoundConfig.STOP));
      }
    }, 1000);
  }
}
