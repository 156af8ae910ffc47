// B10: a bottom sheet to pick one choice, with a filter box.
Page_2.getNavigator().showMultipleChoiceDialog("Pick a room", ["Kitchen", "Hall", "Attic", "Back hall"],
  function (index) { console.log("picked " + index); }, [{label: "Cancel", intent: "cancel"}], "Filter rooms");
