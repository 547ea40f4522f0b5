// The panel's page (src/main/assets/panel.js) run with a stand-in bridge and the two elements it writes.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/panel.js'), 'utf8');
const now = Date.UTC(2026, 11, 16, 9, 0);

function page() {
  const els = { compact: { textContent: '' }, guide: { textContent: '' } };
  const requests = [];
  const ctx = {
    document: { getElementById: (id) => els[id] },
    dellianRefresh: { request: (id, address) => requests.push({ id, address }) },
  };
  ctx.window = ctx;
  vm.createContext(ctx);
  vm.runInContext('Date.now = () => ' + now, ctx);
  vm.runInContext(script, ctx);
  return { ctx, els, requests };
}

const summary = {
  lastUpdate: '2026-12-16T06:00:00Z',
  maps: {
    'gemGrab|Hard Rock Mine': {
      n: 20,
      b: {
        shelly: { p: 10, w: 9 }, colt: { p: 8, w: 7 }, nita: { p: 6, w: 6 },
        bull: { p: 6, w: 4 }, piper: { p: 14, w: 9 }, brock: { p: 2, w: 2 }, jessie: { p: 8, w: 2 },
      },
    },
  },
};
const draft = {
  draft: true, phase: 'PICK', modeText: 'GEM GRAB', mapText: 'HARD ROCK MINE',
  bans: ['Shelly'], ally: ['colt'], enemy: ['nita'], unknown: { ally: 1, enemy: 0 },
};

test('best picks leave out bans and picks and follow the ranking', () => {
  const p = page();
  assert.match(p.requests[0].address, /\/resp-all-20261216\.json\.gz$/);
  p.ctx.dellianRefreshResponse(p.requests[0].id, JSON.stringify(summary), 'Unable to refresh');
  p.ctx.dellianDraft(draft);
  // brock 3/4, piper 10/16 and bull 5/8 tie (more picks first), jessie 3/10
  assert.deepStrictEqual(p.els.compact.textContent.split('\n').map((l) => l.split(' ')[0]), ['brock', 'piper', 'bull']);
  assert.match(p.els.compact.textContent, /^brock {2}75% {2}\(2 picks\)/);
  assert.match(p.els.guide.textContent, /jessie/);
  assert.match(p.els.guide.textContent, /Pro matches on this map: 20/);
});

test('a missing feed falls back a day at a time, then shows the last error', () => {
  const p = page();
  for (let i = 0; i < 8; i++) {
    p.ctx.dellianRefreshResponse(p.requests[i].id, null, 'Data source returned HTTP ' + (400 + i));
  }
  assert.strictEqual(p.requests.length, 8);
  assert.match(p.requests[1].address, /resp-all-20261215/);
  assert.match(p.requests[7].address, /resp-all-20261209/);
  p.ctx.dellianDraft(draft);
  assert.strictEqual(p.els.compact.textContent, 'Pro feed unavailable: Data source returned HTTP 407');
});

test('a map with no entry in the feed says so', () => {
  const p = page();
  p.ctx.dellianRefreshResponse(p.requests[0].id, JSON.stringify(summary), 'Unable to refresh');
  p.ctx.dellianDraft(Object.assign({}, draft, { mapText: 'Crystal Arcade' }));
  assert.strictEqual(p.els.compact.textContent, 'No pro matches for this map in the feed.');
});
