// Opens the Login page, types nothing and taps "Log in", as a user would.
var login = new Page_2.Login();
login.setEventTrigger(function (ev, email, password) {
  console.log("login page sent " + ev + " " + JSON.stringify([email, password]));
});
Page_2.getNavigator().setChild(login, "none", {title: "Log in"}, null, null, "login");

runOnUiThread(function () {
  var activity = getActivity();
  var id = activity.getResources().getIdentifier("page_login_button_login", "id", activity.getPackageName());
  activity.findViewById(id).performClick();
}, 500);
