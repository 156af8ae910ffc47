// Opens the Inbox with two sections of cards.
var inbox = new Page_2.Inbox();
inbox.setEventTrigger(function (ev, data) { console.log("inbox sent " + ev + " " + JSON.stringify(data)); });
inbox.setLabels({button: "New claim", hint: "Search claims"});
inbox.setContent({type: "sections", sections: [
  {label: "Open", header_button: {label: "See all", event: "see-all"}, claims: [
    {title: "Water damage", subtitle: "J. Smith", date: "May 1", address: "1 Main St", event: "open-claim",
     cardIcon: {image: "unread", image_color: "primary"}, background: "white"},
    {title: "Roof leak", subtitle: "A. Jones", date: "May 3", event: "open-claim", cardIcon: {image: "checkmark", image_color: "black"}}]},
  {label: "Closed", claims: [
    {title: "Fire", subtitle: "B. Brown", date: "Apr 2", event: "open-claim", cardIcon: {image: "caret"}}]}]});
Page_2.getNavigator().setChild(inbox, "none", {title: "Inbox"}, null, null, "inbox");
