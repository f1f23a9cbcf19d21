// Stand-in for the SMS-request REST API that SMSService polls (the real one can't be had here).
// Written from what the app calls: GET /sms-requests with a bracket query, and
// PATCH /sms-requests/<_id>. Requests live in memory, seeded from sms-requests.json.
// Run: node stubs/sms-api.js (PORT and SMS_API_TOKEN override the app's port 3030 and token).
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');

const strings = fs.readFileSync(path.join(__dirname, '../src/main/res/values/strings.xml'), 'utf8');
const TOKEN = process.env.SMS_API_TOKEN || strings.match(/name="sms_api_token">([^<]*)</)[1];
const PORT = Number(process.env.PORT || 3030);
const requests = JSON.parse(fs.readFileSync(path.join(__dirname, 'sms-requests.json'), 'utf8'));

// "a[b][c]=v" as the path ['a', 'b', 'c'] and the value v.
function parseQuery(query) {
  return query.split('&').filter((pair) => pair.includes('=')).map((pair) => {
    const [key, value] = pair.split(/=(.*)/).map(decodeURIComponent);
    return { keys: key.split(/[[\]]+/).filter(Boolean), value };
  }).filter((param) => param.keys.length > 0);
}

function typed(value) {
  if (value === 'true' || value === 'false') return value === 'true';
  return value !== '' && !isNaN(value) ? Number(value) : value;
}

function find(query) {
  const conditions = {}; const select = []; const sort = []; let limit = requests.length;
  for (const { keys, value } of parseQuery(query)) {
    if (keys[0] === '$select') select.push(keys[1]);
    else if (keys[0] === '$sort') sort.push([keys[1], Number(value)]);
    else if (keys[0] === '$limit') limit = Number(value);
    else (conditions[keys[0]] = conditions[keys[0]] || []).push({ ops: keys.slice(1), value });
  }
  const matches = requests.filter((record) => Object.entries(conditions).every(([field, list]) =>
    list.every(({ ops, value }) => {
      const v = typed(value);
      switch (ops.join('')) {
        case '$regex': {
          const options = list.find((c) => c.ops[0] === '$options');
          return new RegExp(value, options && options.value.includes('i') ? 'i' : '')
            .test(String(record[field] === undefined ? '' : record[field]));
        }
        case '$options': return true;
        case '$ne': return record[field] !== v;
        case '$not$gte': return !(record[field] >= v);
        case '': return record[field] === v;
        default: throw new Error('unknown operator ' + ops.join(''));
      }
    })));
  matches.sort((a, b) => {
    for (const [field, order] of sort) {
      if (a[field] < b[field]) return -order;
      if (a[field] > b[field]) return order;
    }
    return 0;
  });
  const data = matches.slice(0, limit).map((record) => select.length === 0 ? record
    : Object.fromEntries(Object.entries(record).filter(([k]) => k === '_id' || select.includes(k))));
  return { total: matches.length, limit, skip: 0, data };
}

function patch(record, body) {
  for (const [key, value] of Object.entries(body)) {
    if (key === '$inc') for (const [f, n] of Object.entries(value)) record[f] = (record[f] || 0) + n;
    else if (key === '$push') for (const [f, v] of Object.entries(value)) (record[f] = record[f] || []).push(v);
    else record[key] = value;
  }
  return record;
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

http.createServer((req, res) => {
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const query = url.search.slice(1);
    console.log(req.method, url.pathname, req.method === 'GET' ? decodeURIComponent(query) : text);
    if (req.headers.authorization !== TOKEN) return send(res, 401, { name: 'NotAuthenticated', message: 'wrong token' });
    const [, collection, id] = url.pathname.split('/');
    if (collection !== 'sms-requests') return send(res, 404, { name: 'NotFound', message: url.pathname });
    try {
      if (req.method === 'GET' && !id) return send(res, 200, find(query));
      if (req.method === 'PATCH' && id) {
        const record = requests.find((r) => r._id === id);
        if (!record) return send(res, 404, { name: 'NotFound', message: 'no request ' + id });
        patch(record, JSON.parse(text));
        console.log('patched', JSON.stringify(record));
        return send(res, 200, record);
      }
      send(res, 405, { name: 'MethodNotAllowed', message: req.method });
    } catch (e) {
      send(res, 400, { name: 'BadRequest', message: e.message });
    }
  });
}).listen(PORT, 'localhost', () => console.log('SMS-request API stand-in on http://localhost:' + PORT));
