// The paragraph holding the current selection, as {cssSelector, text}, or null; read-aloud starts there.
(function () {
  var s = window.getSelection();
  if (!s || s.rangeCount === 0) return null;
  var node = s.getRangeAt(0).startContainer;
  if (node.nodeType !== 1) node = node.parentElement;
  var block = node && node.closest('p, li, blockquote, h1, h2, h3, h4, h5, h6, div');
  if (!block || block === document.body) return null;
  var path = [];
  for (var e = block; e && e !== document.documentElement; e = e.parentElement) {
    if (e.id) { path.unshift('#' + CSS.escape(e.id)); break; }
    var i = 1;
    for (var p = e.previousElementSibling; p; p = p.previousElementSibling) if (p.tagName === e.tagName) i++;
    path.unshift(e.tagName.toLowerCase() + ':nth-of-type(' + i + ')');
  }
  return { cssSelector: path.join(' > '), text: block.textContent.trim() };
})();
