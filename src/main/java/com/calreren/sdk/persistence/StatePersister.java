/*
 * Saves and restores SDK state as Java-serialized files in the app's private files directory. The
 * state covers the scene, variable, object, size, position and string-array maps from the core
 * settings, the fence map from FenceManager, and the beacon fences, region labels and tracked
 * names from BeaconFenceManager. onAppCreated reads every file back and passes each result to the
 * matching setter, or null when a file is missing or unreadable. onDestroy, flushState and
 * flushStateNow write every file, while the later save methods rewrite only fence or beacon files,
 * and all reads and writes are synchronized on the singleton.
 */
package com.calreren.sdk.persistence;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.location.beacon.BeaconFenceManager;
import com.calreren.sdk.location.fences.FenceManager;
import com.calreren.sdk.reporting.LogCategory;
import com.calreren.sdk.reporting.ReportManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * saves and loads state
 *
 */
public class StatePersister implements Lifecycle {

  private static StatePersister instance = null;

  private StatePersister() {
  }

  /**
   * Get a singleton instance of the state persister
   *
   * @return instance of state persister
   */
  public static StatePersister getInstance() {
    if (instance == null) {
      synchronized (StatePersister.class) {
        instance = new StatePersister();
      }
    }
    return instance;
  }

  /**
   * FileOutputStream truncates, so each write replaces the whole file. The method is synchronized
   * with the other readers and writers, so this object never reads a file while it is rewriting
   * one.
   */
  private synchronized void writeList(String filePath, ArrayList<?> list) {
    try {
      final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filePath));
      out.writeObject(list);
      out.close();
    } catch (Exception e) {
      // write failures are ignored
    }
  }

  /**
   * The map and all its contents must be serializable, or writeObject throws and the failure is
   * ignored.
   */
  private synchronized void writeMap(String filePath, Map<String, ?> map) {
    try {
      final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filePath));
      out.writeObject(map);
      out.close();
    } catch (Exception e) {
      // write failures are ignored
    }
  }

  /**
   * For example, "fences.ser" becomes the files directory path followed by "/fences.ser".
   */
  private static String filePath(String fileName) {
    final String dataDirPath = CalrerenCore.getInstance().getContext().getFilesDir().getPath();
    return dataDirPath + "/" + fileName;
  }

  private synchronized Map<String, ?> readMap(String filePath) {
    Map<String, ?> returnMap = null;
    try {
      final File file = new File(filePath);
      final ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
      // An unchecked cast: a file holding something other than a Map throws ClassCastException
      // inside the try, and that also yields null.
      returnMap = (Map<String, ?>) input.readObject();
      input.close();
    } catch (Exception e) {
      // a missing or unreadable file yields null
    }
    return returnMap;
  }

  private synchronized ArrayList<?> readList(String filePath) {
    ArrayList<?> list = null;
    try {
      final File file = new File(filePath);
      final ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
      // The same applies here: content that is not an ArrayList ends in null.
      list = (ArrayList<?>) input.readObject();
      input.close();
    } catch (Exception e) {
      // a missing or unreadable file yields null
    }
    return list;
  }

  // ======================
  // private methods
  // ======================

  private void saveAllState() {
    // Each map goes to its own file, so one failed write leaves the other files as they were.
    writeMap(filePath("templates.ser"), CalrerenCore.getInstance().settings.getScenes());
    writeMap(filePath("variables.ser"), CalrerenCore.getInstance().settings.getVariables());
    writeMap(filePath("unused_variables.ser"), CalrerenCore.getInstance().settings.getObjects());
    writeMap(filePath("images_size.ser"), CalrerenCore.getInstance().settings.getSizes());
    writeMap(filePath("scroll_data.ser"), CalrerenCore.getInstance().settings.getPositions());
    writeMap(filePath("split_cache.ser"), CalrerenCore.getInstance().settings.getStringArrays());
    writeMap(filePath("fences.ser"), FenceManager.getInstance().getFences());

    // The same three beacon files that saveBeacons writes.
    final BeaconFenceManager bfm = BeaconFenceManager.getInstance();
    writeMap(filePath("beacons.ser"), bfm.getFences());
    writeMap(filePath("last_beacon_in_each_region.ser"), bfm.getLabelMap());
    writeList(filePath("faulty_region_exits.ser"), bfm.getTrackedNames());
  }

  // ======================
  // fences
  // ======================

  public final void loadFences2(String from) {
    // The log records the count, or 0 when nothing was read, and the map is passed to FenceManager
    // unchanged, even when it is null.
    final HashMap loadedFences = (HashMap) readMap(filePath("fences.ser"));

    ReportManager.getInstance().logInfoSimple(LogCategory.DEBUG_FENCE_INFO,
                                              "#saved_fences= " + (loadedFences != null ? loadedFences.size() : 0));

    FenceManager.getInstance().setFences(loadedFences);
  }

  // ======================
  // Lifecycle implementation methods
  // ======================

  @Override
  public final synchronized void onAppCreated() {
    // Fences load first, then the beacon data, then the settings maps.
    loadFences2("handleAppCreated()");

    final BeaconFenceManager bfm = BeaconFenceManager.getInstance();
    final HashMap fences = (HashMap) readMap(filePath("beacons.ser"));
    bfm.setFences(fences);
    final HashMap labelMap = (HashMap) readMap(filePath("last_beacon_in_each_region.ser"));
    bfm.setLabelMap(labelMap);
    final ArrayList list = (ArrayList) readList(filePath("faulty_region_exits.ser"));
    bfm.setTrackedNames(list);

    // A missing or unreadable file hands null to the matching putAll method.
    CalrerenCore.getInstance().settings.putAllScenes((Map) readMap(filePath("templates.ser")));
    CalrerenCore.getInstance().settings.putAllVariables((Map) readMap(filePath("variables.ser")));
    CalrerenCore.getInstance().settings.putAllObjects((Map) readMap(filePath("unused_variables.ser")));
    CalrerenCore.getInstance().settings.putAllSizes((Map) readMap(filePath("images_size.ser")));
    CalrerenCore.getInstance().settings.putAllPositions((Map) readMap(filePath("scroll_data.ser")));
    CalrerenCore.getInstance().settings.putAllStringArrays((Map) readMap(filePath("split_cache.ser")));
  }

  @Override
  public final void onStart() {

  }

  @Override
  public final void onResume() {

  }

  @Override
  public final void onPause() {

  }

  @Override
  public final void onReset() {
  }

  @Override
  public final void onStop() {

  }

  @Override
  public final void onDestroy() {
    // Writes every file synchronously on the calling thread.
    saveAllState();
  }

  @Override
  public final void onTrimMemory() {

  }

  @Override
  public final void onActivityCreated() {

  }

  // ======================
  // public methods
  // ======================

  public final void flushState() {
    // flushState and flushStateNow run the same full write on the caller's thread.
    saveAllState();
  }

  public final void flushStateNow() {
    saveAllState();
  }

  public final void saveFences() {
    // Rewrites only fences.ser.
    writeMap(filePath("fences.ser"), FenceManager.getInstance().getFences());
  }

  public final void saveBeacons() {
    final BeaconFenceManager bfm = BeaconFenceManager.getInstance();
    writeMap(filePath("beacons.ser"), bfm.getFences());
    writeMap(filePath("last_beacon_in_each_region.ser"), bfm.getLabelMap());
    // Writes the tracked names as a list rather than a map, the form readList expects in
    // onAppCreated.
    writeList(filePath("faulty_region_exits.ser"), bfm.getTrackedNames());
  }

  public final void saveLastBeacons() {
    final BeaconFenceManager bfm = BeaconFenceManager.getInstance();
    // Rewrites only the region label file.
    writeMap(filePath("last_beacon_in_each_region.ser"), bfm.getLabelMap());
  }

  public final void saveFaultyExits() {
    final BeaconFenceManager bfm = BeaconFenceManager.getInstance();
    writeList(filePath("faulty_region_exits.ser"), bfm.getTrackedNames());
  }
}
