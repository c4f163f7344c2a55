// Stand-in for the realtime database server (its REST API), which can't be had here: a JSON tree
// in memory, with GET, PUT, POST (push key), PATCH and DELETE on /<path>.json, {".sv":"timestamp"}
// filled in with the server time and null for a missing path. Reads at or under a path given with
// --deny answer 401 {"error":"Permission denied"}, as the real database's rules do once a
// subscription has ended.
// Usage: node stubs/database.js [--port 9123] [--deny users/<owner>/screens] [tree.json]
const http = require('http');
const fs = require('fs');

const args = process.argv.slice(2);
let port = 9123, tree = null;
const denied = [];
for (let i = 0; i < args.length; i++) {
  if (args[i] === '--port') port = Number(args[++i]);
  else if (args[i] === '--deny') denied.push(args[++i].replace(/^\/|\/$/g, ''));
  else tree = JSON.parse(fs.readFileSync(args[i], 'utf8'));
}

const split = (path) => path.split('/').filter((part) => part !== '');

function get(parts) {
  let node = tree;
  for (const part of parts) {
    if (node === null || typeof node !== 'object' || !(part in node)) return null;
    node = node[part];
  }
  return node;
}

// Drops empty objects, as the database keeps no node without a value.
const prune = (value) => {
  if (value === null || typeof value !== 'object') return value;
  for (const key of Object.keys(value)) {
    value[key] = prune(value[key]);
    if (value[key] === null) delete value[key];
  }
  return Object.keys(value).length ? value : null;
};

function set(parts, value) {
  if (!parts.length) return (tree = prune(value));
  if (tree === null || typeof tree !== 'object') tree = {};
  let node = tree;
  for (const part of parts.slice(0, -1)) {
    if (node[part] === null || typeof node[part] !== 'object') node[part] = {};
    node = node[part];
  }
  node[parts[parts.length - 1]] = value;
  tree = prune(tree);
}

const serverValues = (value, now) => {
  if (value === null || typeof value !== 'object') return value;
  if (value['.sv'] === 'timestamp') return now;
  for (const key of Object.keys(value)) value[key] = serverValues(value[key], now);
  return value;
};

// Push keys: the time in base 64 then random characters, so they sort in the order they were made.
const PUSH_CHARS = '-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz';
function pushKey(now) {
  let key = '';
  for (let i = 0; i < 8; i++, now = Math.floor(now / 64)) key = PUSH_CHARS[now % 64] + key;
  for (let i = 0; i < 12; i++) key += PUSH_CHARS[Math.floor(Math.random() * 64)];
  return key;
}

function answer(res, code, value) {
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(value === undefined ? null : value));
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => (body += chunk));
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    if (!url.pathname.endsWith('.json')) return answer(res, 404, { error: 'Not found' });
    const path = decodeURIComponent(url.pathname.slice(0, -'.json'.length));
    const parts = split(path);
    const now = Date.now();
    let value;
    try {
      value = body ? serverValues(JSON.parse(body), now) : null;
    } catch (e) {
      return answer(res, 400, { error: 'Invalid data; couldn\'t parse JSON object, array, or value.' });
    }
    if (req.method !== 'GET') console.log(`${new Date(now).toISOString()} ${req.method} /${parts.join('/')} ${body}`);
    switch (req.method) {
      case 'GET': {
        const key = parts.join('/');
        if (denied.some((d) => key === d || key.startsWith(d + '/'))) return answer(res, 401, { error: 'Permission denied' });
        return answer(res, 200, get(parts));
      }
      case 'PUT':
        set(parts, value);
        return answer(res, 200, value);
      case 'POST': {
        const name = pushKey(now);
        set([...parts, name], value);
        return answer(res, 200, { name });
      }
      case 'PATCH':
        if (value === null || typeof value !== 'object') return answer(res, 400, { error: 'Invalid data; PATCH needs an object.' });
        for (const key of Object.keys(value)) set([...parts, ...split(key)], value[key]);
        return answer(res, 200, value);
      case 'DELETE':
        set(parts, null);
        return answer(res, 200, null);
      default:
        return answer(res, 405, { error: 'Method not allowed' });
    }
  });
}).listen(port, '127.0.0.1', () => console.log(`database stand-in on http://127.0.0.1:${port}`));
