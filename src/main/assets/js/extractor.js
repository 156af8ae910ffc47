// Injected into BrowserPage's WebView: marks the prices in the page in the currency
// window.jalriro.currency and reports a tapped one through a jalriro-price:///<price> URL. The
// page's element that matches window.jalriro.intercept_input (its own search box), when tapped or
// focused, opens the app's refine search through a jalriro-refine: URL instead.
(function () {
  var selector = window.jalriro && window.jalriro.intercept_input;
  if (selector) {
    var refining = false;
    var refine = function (e) {
      if (!e.target.closest || !e.target.closest(selector)) return;
      e.preventDefault();
      e.target.blur();
      // A tap focuses the box and then clicks it: one refine search for both.
      if (refining) return;
      refining = true;
      setTimeout(function () { refining = false; }, 500);
      window.location.href = "jalriro-refine:";
    };
    document.addEventListener("focusin", refine, true);
    document.addEventListener("click", refine, true);
  }
  var symbols = {USD: "$", CAD: "$", AUD: "$", EUR: "\u20ac", GBP: "\u00a3"};
  var code = window.jalriro && window.jalriro.currency;
  if (!code) return;
  var mark = "(?:" + code + (symbols[code] ? "|\\" + symbols[code] : "") + ")";
  var amount = "(\\d{1,3}(?:,\\d{3})*(?:\\.\\d{1,2})?)";
  var price = new RegExp(mark + "\\s?" + amount + "|" + amount + "\\s?" + mark, "g");
  var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
  var nodes = [];
  while (walker.nextNode()) nodes.push(walker.currentNode);
  nodes.forEach(function (node) {
    var text = node.nodeValue, last = 0, m, parts = document.createDocumentFragment();
    price.lastIndex = 0;
    while ((m = price.exec(text)) !== null) {
      var value = (m[1] || m[2]).replace(/,/g, "");
      parts.appendChild(document.createTextNode(text.slice(last, m.index)));
      var span = document.createElement("span");
      span.textContent = m[0];
      span.style.background = "#ffeb3b";
      span.setAttribute("data-jalriro-price", value);
      span.onclick = function (e) {
        e.preventDefault();
        window.location.href = "jalriro-price:///" + this.getAttribute("data-jalriro-price");
      };
      parts.appendChild(span);
      last = m.index + m[0].length;
    }
    if (last > 0) {
      parts.appendChild(document.createTextNode(text.slice(last)));
      node.parentNode.replaceChild(parts, node);
    }
  });
})();
