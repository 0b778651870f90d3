/*
 * Callback that signals only that data changed, with no details.
 */
package at.drasaro.pwsafe.listener;

public interface DataChangeListener {
  void onDataChanged();
}
