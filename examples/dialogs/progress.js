// B12: a progress dialog that back cannot close; hideProgressDialog() closes it.
Page_2.getNavigator().showProgressDialog("Syncing", "Sending 3 pictures…", null, false);
