// The app's start: the GreatHall page, and the Login and Signup pages that it opens.
var navigator = Page_2.getNavigator();

function show(page, title, stack) {
  navigator.setChild(page, "none", {title: title}, null, null, stack);
}

function greatHall() {
  var page = new Page_2.GreatHall();
  page.setEventTrigger(function (ev) {
    if (ev === "show-login") login();
    else if (ev === "show-signup") signup();
  });
  show(page, "", "greathall");
}

function login() {
  var page = new Page_2.Login();
  page.setEventTrigger(function (ev, email, password) {
    console.log("login page: " + ev + " " + JSON.stringify([email, password]));
  });
  show(page, "Log in", "login");
}

function signup() {
  var page = new Page_2.Signup();
  page.setEventTrigger(function (ev) {
    console.log("signup page: " + ev + " " + JSON.stringify(Array.prototype.slice.call(arguments, 1)));
  });
  show(page, "Sign up", "signup");
}

navigator.setEventTrigger(function (ev) {
  if (ev === "back") greatHall();
});

greatHall();
