// Injected by BankWebViewClient after each page load: the page's side of the YnetBridge.
// YnetModel.call(method, data, callback) posts {"method","data","callbackId"} to the app;
// the app answers with YnetModel._handleNativeCallback(callbackId, result, error).
(function () {
  if (window.YnetModel) {
    return;
  }
  var callbacks = {};
  var seq = 0;
  window.YnetModel = {
    call: function (method, data, callback) {
      var callbackId = 'cb_' + (++seq) + '_' + new Date().getTime();
      if (typeof callback === 'function') {
        callbacks[callbackId] = callback;
      }
      YnetBridge.postMessage(JSON.stringify({ method: method, data: data || {}, callbackId: callbackId }));
      return callbackId;
    },
    _handleNativeCallback: function (callbackId, result, error) {
      var callback = callbacks[callbackId];
      if (callback) {
        delete callbacks[callbackId];
        callback(result, error);
      }
    }
  };
})();
