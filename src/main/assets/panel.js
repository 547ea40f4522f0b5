// The panel's page: the pro feed comes through the bridge (dellianRefresh), the draft on screen
// through window.dellianDraft(DraftState.json); both lead to the best picks that are still free.
var feed = null;
var feedError = '';
var draft = { draft: false };
var pending = {};
var nextId = 1;

// As TextParser.norm: lower case, letters and digits only.
function norm(s) {
  return String(s).toLowerCase().replace(/[^\p{L}\p{Nd}]/gu, '');
}

function feedAddress(daysBack) {
  var day = new Date(Date.now() - daysBack * 86400000).toISOString().slice(0, 10).replace(/-/g, '');
  return 'https://ddtnhnwdszeddegctlag.supabase.co/storage/v1/object/public/pro-public/resp-all-' + day + '.json.gz';
}

// Today's feed first (UTC); when there is none, the day before, up to 7 days back.
function loadFeed(daysBack) {
  var id = String(nextId++);
  pending[id] = function (text, error) {
    if (text !== null) {
      feed = JSON.parse(text);
    } else if (daysBack < 7) {
      return loadFeed(daysBack + 1);
    } else {
      feedError = error;
    }
    render();
  };
  dellianRefresh.request(id, feedAddress(daysBack));
}

// error is never null, so the text decides.
window.dellianRefreshResponse = function (id, text, error) {
  var answer = pending[id];
  delete pending[id];
  if (answer) answer(text, error);
};

window.dellianDraft = function (state) {
  draft = state;
  render();
};

// The map's brawlers that nobody banned or picked, best win rate first: (w+1)/(p+2), then more picks.
function ranked(entry, state) {
  var taken = {};
  state.bans.concat(state.ally, state.enemy).forEach(function (k) { taken[norm(k)] = true; });
  return Object.keys(entry.b).filter(function (name) { return !taken[norm(name)]; })
    .map(function (name) {
      var s = entry.b[name];
      return { name: name, p: s.p, rate: (s.w + 1) / (s.p + 2) };
    })
    .sort(function (a, b) { return b.rate - a.rate || b.p - a.p; });
}

function findEntry(state) {
  var mode = norm(state.modeText), map = norm(state.mapText);
  var key = Object.keys(feed.maps).filter(function (k) {
    var parts = k.split('|');
    return norm(parts[0]) === mode && norm(parts[1]) === map;
  })[0];
  return key === undefined ? null : feed.maps[key];
}

function line(pick) {
  return pick.name + '  ' + Math.round(pick.rate * 100) + '%  (' + pick.p + ' picks)';
}

function render() {
  var compact = document.getElementById('compact');
  var guide = document.getElementById('guide');
  if (!draft.draft) {
    compact.textContent = 'Waiting for the draft screen…';
    guide.textContent = feed ? 'Pro feed of ' + feed.lastUpdate + ' loaded.'
      : feedError ? 'Pro feed unavailable: ' + feedError : 'Loading the pro feed…';
    return;
  }
  var about = 'Phase: ' + draft.phase + '\nMode: ' + draft.modeText + '\nMap: ' + draft.mapText +
    '\nBans: ' + (draft.bans.join(', ') || '–') + '\nAllies: ' + (draft.ally.join(', ') || '–') +
    '\nEnemies: ' + (draft.enemy.join(', ') || '–') +
    '\nNot yet read: ' + draft.unknown.ally + ' ally, ' + draft.unknown.enemy + ' enemy';
  if (!feed) {
    compact.textContent = feedError ? 'Pro feed unavailable: ' + feedError : 'Loading the pro feed…';
    guide.textContent = about;
    return;
  }
  var entry = findEntry(draft);
  if (!entry) {
    compact.textContent = 'No pro matches for this map in the feed.';
    guide.textContent = about + '\nFeed: ' + feed.lastUpdate;
    return;
  }
  var picks = ranked(entry, draft);
  compact.textContent = picks.slice(0, 3).map(line).join('\n') || 'No free brawler left in the feed.';
  guide.textContent = 'All picks:\n' + picks.map(line).join('\n') + '\n\n' + about +
    '\nPro matches on this map: ' + entry.n + '\nFeed: ' + feed.lastUpdate;
}

loadFeed(0);
