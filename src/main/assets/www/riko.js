// The native bridge's dialect, shared by the app's page and her brain page:
// RikoNative.call(method, json, callId) goes out, the answer comes back through
// __rikoNativeResolve(callId, json), events through __rikoNativeEvent(name, json).
(function () {
  var pending = {}, next = 0;
  window.riko = function (method, args) {
    return new Promise(function (done) {
      var id = 'p' + (++next);
      pending[id] = done;
      RikoNative.call(method, JSON.stringify(args || {}), id);
    });
  };
  window.__rikoNativeResolve = function (id, json) {
    var done = pending[id];
    delete pending[id];
    if (done) done(JSON.parse(json));
  };
  window.__rikoNativeEvent = function (name, json) {
    window.dispatchEvent(new CustomEvent('riko:' + name, { detail: JSON.parse(json) }));
  };
  window.addEventListener('load', function () { riko('pet.ready'); });
})();
