/*
 * Click targets that dialog button rows and choice lists report to.
 */
package com.jalriro.navigator.dialogs;

import com.jalriro.en8.Thunk;

public interface NavigatorDialogCallbacks {
  void onButtonClicked(Thunk thunk);
  void onItemClicked(int position);
}
