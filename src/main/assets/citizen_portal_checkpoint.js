// Page side of the portal text checkpoint. CitizenPortalActivity evaluates this after a link or
// recovery page loads, then calls snapshot() to save the typed text, acknowledge() when the saved
// draft is discarded, and restore(payload) to put a saved draft back. The page marks its form with
// data-mydasma-checkpoint holding the basis (the page's path and the record it edits) and may carry
// a receipt in data-mydasma-completion after a submission.
(function () {
  if (window.__mydasmaTextCheckpoint) return;
  var form = document.querySelector('form[data-mydasma-checkpoint]');
  var skipped = { hidden: 1, password: 1, file: 1, checkbox: 1, radio: 1, submit: 1, button: 1, reset: 1, image: 1 };
  var submitted = false;
  var submissionId = '';

  // Named text fields only: files, passwords and hidden values never leave the page.
  function fields() {
    if (!form) return [];
    var all = form.querySelectorAll('input[name], textarea[name], select[name]');
    var kept = [];
    for (var i = 0; i < all.length; i++) {
      if (!skipped[(all[i].type || '').toLowerCase()] && !all[i].disabled) kept.push(all[i]);
    }
    return kept;
  }

  function values() {
    var result = {};
    fields().forEach(function (field) { result[field.name] = String(field.value || ''); });
    return result;
  }

  var baseline = JSON.stringify(values());

  function completion() {
    var holder = document.querySelector('[data-mydasma-completion]');
    if (!holder) return null;
    try { return JSON.parse(holder.getAttribute('data-mydasma-completion')); } catch (e) { return null; }
  }

  // 32 lowercase hex characters, the form the app accepts for a submission id.
  function newSubmissionId() {
    var bytes = new Uint8Array(16);
    window.crypto.getRandomValues(bytes);
    var hex = '';
    for (var i = 0; i < bytes.length; i++) hex += ('0' + bytes[i].toString(16)).slice(-2);
    return hex;
  }

  function snapshot() {
    var current = values();
    return {
      basis: form ? form.getAttribute('data-mydasma-checkpoint') || '' : '',
      values: current,
      dirty: JSON.stringify(current) !== baseline,
      submitted: submitted,
      submissionId: submissionId,
      completion: completion()
    };
  }

  function post() {
    if (window.MyDasmaCheckpointPort) window.MyDasmaCheckpointPort.postMessage(JSON.stringify(snapshot()));
  }

  window.__mydasmaTextCheckpoint = {
    snapshot: snapshot,
    // The saved draft was discarded: what the page shows now is the clean state.
    acknowledge: function () {
      baseline = JSON.stringify(values());
      submitted = false;
      submissionId = '';
    },
    // Only a draft saved against this same form version is put back, field by field.
    restore: function (payload) {
      if (!form || !payload || payload.basis !== form.getAttribute('data-mydasma-checkpoint')) return false;
      fields().forEach(function (field) {
        if (Object.prototype.hasOwnProperty.call(payload.values || {}, field.name)) {
          field.value = payload.values[field.name];
          field.dispatchEvent(new Event('input', { bubbles: true }));
          field.dispatchEvent(new Event('change', { bubbles: true }));
        }
      });
      post();
      return true;
    }
  };

  if (!form) return;
  var pending = null;
  form.addEventListener('input', function () {
    // Typing is posted at most once a second.
    if (pending) return;
    pending = setTimeout(function () { pending = null; post(); }, 1000);
  });
  form.addEventListener('submit', function () {
    submitted = true;
    submissionId = newSubmissionId();
    // The server binds its receipt to this id, so a lost answer can be matched later.
    var carrier = form.querySelector('input[name="mydasma_submission_id"]');
    if (!carrier) {
      carrier = document.createElement('input');
      carrier.type = 'hidden';
      carrier.name = 'mydasma_submission_id';
      form.appendChild(carrier);
    }
    carrier.value = submissionId;
    post();
  });
  if (completion()) post();
})();
