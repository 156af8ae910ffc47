package com.jalriro.navigator;

import androidx.fragment.app.FragmentTransaction;

import com.jalriro.R;
import com.jalriro.page.internal.BaseFragment;

/**
 * The possible transition animations between pages.
 */
public enum Transition {

  none {
    @Override
    protected void decorate(FragmentTransaction transaction) {
      // no animation
    }
  },

  slideleft {
    @Override
    protected void decorate(FragmentTransaction transaction) {
      transaction.setCustomAnimations(R.anim.slideleft_in, R.anim.slideleft_out);
    }
  },

  slideright {
    @Override
    protected void decorate(FragmentTransaction transaction) {
      transaction.setCustomAnimations(R.anim.slideright_in, R.anim.slideright_out);
    }
  };

  /**
   * Put the view referenced by the specified value in the app's main view container.
   * @param transaction the transaction to use when putting the view
   * @param view the fragment that's associated with the view we're trying to place in the UI
   */
  public void perform(FragmentTransaction transaction, BaseFragment view) {
    // Animations must be set before replace(): setCustomAnimations only applies to operations
    // added after it in the same transaction.
    decorate(transaction);
    // This replaces whatever page is in navigator_pagecontainer. The transaction is not committed
    // here; the caller owns the commit.
    transaction.replace(R.id.navigator_pagecontainer, view);
  }

  // Decorates a fragment transaction before it's used to perform the transition between two
  // views.
  protected abstract void decorate(FragmentTransaction transaction);
}
