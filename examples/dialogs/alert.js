// B8: an alert with two buttons, the second counting down 5 s before it can be tapped.
Page_2.getNavigator().showDialog("Delete the room?", "Its pictures and items go too.", [
  {label: "Keep", intent: "cancel", callback: function () { console.log("kept"); }},
  {label: "Delete", intent: "delete", time: 5000, callback: function () { console.log("deleted"); }}]);
