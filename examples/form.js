// Opens the Form page with three fields.
var form = new Page_2.Form();
form.setEventTrigger(function (ev, a, b) { console.log("form sent " + JSON.stringify([ev, a, b])); });
form.setFields([
  {type: "text", key: "name", label: "Name", value: "Ada"},
  {type: "email", key: "email", label: "E-mail", value: "ada@example.com"},
  {type: "number", key: "rooms", label: "Rooms", value: 3}
]);
form.setLabels({positive: "Save", negative: "Cancel"});
Page_2.getNavigator().setChild(form, "none", {title: "Form"}, null, null, "form");
