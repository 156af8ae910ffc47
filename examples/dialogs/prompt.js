// B9: a text prompt; its button (or the Done key) sends the typed text.
Page_2.getNavigator().showSingleInputDialog("Room name", {content_type: "TEXT_TITLECASE", placeholder: "e.g. Kitchen", value: "Hall"},
  [{label: "Save", intent: "save", callback: function (text) { console.log("saved " + text); }}]);
