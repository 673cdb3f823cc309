// Stand-ins on 127.0.0.1 for the servers the SDK talks to: the vendor's sign-in API (a plain
// stand-in that answers from accounts.json), DynamoDB (dynalite) and Kinesis (kinesalite).
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');

const PORTS = { activation: 8731, dynamodb: 8732, kinesis: 8733 };
const accounts = JSON.parse(fs.readFileSync(path.join(__dirname, 'accounts.json'), 'utf8'));

function answer(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

// POST <host>/authenticate with the JSON that Activation.activateSub sends.
function authenticate(req, res, text) {
  let body;
  try {
    body = JSON.parse(text);
  } catch (e) {
    return answer(res, 400, { error: 'bad json' });
  }
  const fields = ['request_token', 'signature', 'user', 'timestamp', 'version', 'application_identifier', 'os'];
  if (fields.some((f) => body[f] === undefined || body[f] === null) || !('identifier' in body.user)) {
    return answer(res, 400, { error: 'missing field' });
  }
  const account = accounts[body.request_token];
  if (!account) return answer(res, 401, { error: 'unknown request_token' });
  const identifier = body.user.identifier;
  // The client signs the URL it posts to, with the posted values as its query.
  const signed = `http://${req.headers.host}${req.url.split('?')[0]}?request_token=${body.request_token}` +
    `&uuid=${identifier === null ? '' : identifier}&timestamp=${body.timestamp}&version=${body.version}`;
  const expected = crypto.createHmac('sha1', account.secret).update(signed).digest('base64');
  if (expected !== body.signature) return answer(res, 401, { error: 'bad signature' });
  const now = Math.floor(Date.now() / 1000);
  answer(res, 200, {
    version: '1.0',
    access_token: { value: crypto.randomBytes(16).toString('hex'), created_at: now },
    user: { identifier: identifier === null ? crypto.randomUUID() : identifier },
    aws: Object.assign({}, account.aws, {
      expired_at: new Date((now + 24 * 60 * 60) * 1000).toISOString(),
      dynamo: account.dynamo,
      kinesis: account.kinesis,
    }),
  });
}

http.createServer((req, res) => {
  let text = '';
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    if (req.method === 'POST' && req.url.split('?')[0].endsWith('/authenticate')) {
      authenticate(req, res, text);
    } else {
      answer(res, 404, { error: 'not found' });
    }
  });
}).listen(PORTS.activation, '127.0.0.1');

require('dynalite')({ createTableMs: 0, deleteTableMs: 0, updateTableMs: 0 }).listen(PORTS.dynamodb, '127.0.0.1');
require('kinesalite')({ createStreamMs: 0, deleteStreamMs: 0, updateStreamMs: 0 }).listen(PORTS.kinesis, '127.0.0.1');
