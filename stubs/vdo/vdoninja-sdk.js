/*
 * Stand-in for the VDO.Ninja SDK, which no registry serves, and for the VDO.Ninja service, a
 * server that can't be had here. It has only what vdo-publisher.html calls: new VdoNinja(options)
 * with streamId, password and videoBitrate, publish(stream), disconnect(), and the onpublished and
 * onerror callbacks. It checks what a publisher hands over as the service would, and keeps the
 * stream published in this page until it is disconnected or one of its tracks ends; nothing
 * leaves the device.
 */
(function () {
  // Stream ids published from this page; the service refuses a second publisher of the same id.
  var live = {};

  function VdoNinja(options) {
    this.streamId = options.streamId;
    this.password = options.password;
    this.videoBitrate = options.videoBitrate;
    this.onpublished = null;
    this.onerror = null;
    this.closed = false;
  }

  function refusal(session, stream) {
    if (!/^[A-Za-z0-9_]{1,64}$/.test(session.streamId)) return 'invalid stream id';
    if (!/^[A-Za-z0-9_-]{1,128}$/.test(session.password)) return 'invalid password';
    if (!(session.videoBitrate > 0)) return 'invalid video bitrate';
    if (stream.getVideoTracks().length !== 1) return 'one video track required';
    if (stream.getAudioTracks().length > 1) return 'at most one audio track';
    if (live[session.streamId]) return 'stream id already in use';
    return null;
  }

  VdoNinja.prototype.publish = function (stream) {
    var session = this;
    // Answers come later, as from a server; a disconnect before then cancels the publish.
    setTimeout(function () {
      if (session.closed) return;
      var problem = refusal(session, stream);
      if (problem) {
        session.closed = true;
        if (session.onerror) session.onerror(problem);
        return;
      }
      live[session.streamId] = session;
      stream.getTracks().forEach(function (track) {
        track.addEventListener('ended', function () {
          if (session.closed) return;
          session.disconnect();
          if (session.onerror) session.onerror(track.kind + ' track ended');
        });
      });
      if (session.onpublished) session.onpublished();
    }, 0);
  };

  VdoNinja.prototype.disconnect = function () {
    this.closed = true;
    if (live[this.streamId] === this) delete live[this.streamId];
  };

  window.VdoNinja = VdoNinja;
})();
