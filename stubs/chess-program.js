// Stand-in for a chess program under test, not a real engine: it reads one move per line on
// standard input and answers one line per move on standard output, with the rules of chess.js.
const readline = require('readline');
const { Chess } = require('chess.js');

const game = new Chess();
const lines = readline.createInterface({ input: process.stdin });

lines.on('line', line => {
    const m = /^([a-h][1-8])-([a-h][1-8])([QRBN]?)$/.exec(line);
    if (!m) {
        console.log('!Invalid move');
        return;
    }
    try {
        // chess.js ignores the promotion piece on moves that promote nothing
        game.move({ from: m[1], to: m[2], promotion: (m[3] || 'Q').toLowerCase() });
        console.log('!' + line);
    } catch (e) {
        console.log('!Move not allowed');
    }
});
