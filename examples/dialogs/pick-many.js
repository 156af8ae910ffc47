// B11: a bottom sheet to tick several choices; its button gets them all with their ticks.
Page_2.getNavigator().showMultipleSelectDialog("Rooms to sync", [
  {title: "Kitchen", subtitle: "12 items", selected: true}, {title: "Hall", subtitle: "", selected: false}],
  [{label: "Done", intent: "primary", callback: function (choices) { console.log(JSON.stringify(choices)); }}], null);
