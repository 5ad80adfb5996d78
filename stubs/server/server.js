// Stand-in for the slip server, which is not part of this project: it serves the slip images in
// FOLDER and announces them to the app over Socket.IO. Usage: node server.js PORT FOLDER
const fs = require('fs');
const http = require('http');
const path = require('path');
const readline = require('readline');
const { Server } = require('socket.io');

const [port, folder] = process.argv.slice(2);
const slip = (name) => ({ id: name, filename: name });

// GET /uploads/NAME answers the file's bytes; a missing file answers 404 Not Found.
const server = http.createServer((req, res) => {
  const name = decodeURIComponent(req.url.replace(/^\/uploads\//, ''));
  fs.readFile(path.join(folder, path.basename(name)), (err, bytes) => {
    if (err) res.writeHead(404).end('Not Found');
    else res.end(bytes);
  });
});
const io = new Server(server);

io.on('connection', (socket) => {
  console.log(`client connected ${socket.id}`);
  socket.on('registerAndroid', () => {
    console.log(`registerAndroid ${socket.id}`);
    socket.emit('pendingSlips', fs.readdirSync(folder).sort().map(slip));
  });
  socket.on('slipResult', (result) => console.log(`slipResult ${JSON.stringify(result)}`));
  socket.on('disconnect', () => console.log(`client left ${socket.id}`));
});

// Each line typed is a file name in FOLDER, announced to every client as a new slip.
readline.createInterface({ input: process.stdin }).on('line', (line) => {
  if (line.trim()) io.emit('newSlip', slip(line.trim()));
});

server.listen(Number(port), () => console.log(`listening on ${server.address().port}`));
