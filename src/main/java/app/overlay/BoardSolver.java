/*
 * Scores tic-tac-toe-style positions by exhaustive minimax search over a shared int board in which
 * 0 is empty, 2 is the maximizing side and 1 the minimizing side. hasWinningLine checks the board
 * against a list of three-cell index lines, and bestScore calls it at every node before trying
 * each free cell. The search mutates the caller's board in place but restores every cell it sets
 * before returning. distanceSquared and isKnownHash are standalone helpers.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BoardSolver {
    /**
     * Fixed values that isKnownHash compares against by a linear scan.
     */
    public static final long[] knownHashes = new long[]{30069630L, 912039546L, 2088118072L, 1878917227L, 1331437343L, 619638055L};

    /**
     * Skips the square root, so it only suits comparing distances: (0,0) to (3,4) gives 25, not 5.
     */
    public static double distanceSquared(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return dy * dy + dx * dx;
    }

    /**
     * Each list element must be an int[] of at least three valid board indices; returns true on
     * the first line whose three cells all equal marker, and false for an empty list.
     */
    public static boolean hasWinningLine(int[] board, ArrayList lines, int marker) {
        Iterator iterator = lines.iterator();
        while (iterator.hasNext()) {
            int[] line = (int[]) iterator.next();
            if (board[line[0]] == marker && board[line[1]] == marker && board[line[2]] == marker) {
                return true;
            }
        }
        return false;
    }

    public static boolean isKnownHash(long value) {
        for (int index = 0; index < knownHashes.length; index++) {
            if (knownHashes[index] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Win scores shrink with depth so faster wins rank higher: a win for 2 found at depth 3 scores
     * 97, a loss for 2 at depth 3 scores -97. maxRemaining and minRemaining cap how many more
     * stones each side may place.
     */
    public static int bestScore(int[] board, ArrayList lines, int reserved, boolean maximizingPlayerTurn, int maxRemaining, int minRemaining, int depth) {
        // Side 2 is checked first, so a board where both sides hold a line counts as a win for 2.
        if (BoardSolver.hasWinningLine(board, lines, 2)) {
            return 100 - depth;
        }
        if (BoardSolver.hasWinningLine(board, lines, 1)) {
            return depth - 100;
        }
        // Neither side may move any more, so the position is a draw.
        if (maxRemaining <= 0 && minRemaining <= 0) {
            return 0;
        }
        int marker = maximizingPlayerTurn ? 2 : 1;
        int remaining = maximizingPlayerTurn ? maxRemaining : minRemaining;
        if (remaining <= 0) {
            return 0;
        }
        boolean hasMove = false;
        int best = maximizingPlayerTurn ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        for (int index = 0; index < board.length; ++index) {
            if (board[index] != 0) continue;
            // The minimizing side never takes the reserved cell.
            if (!maximizingPlayerTurn && index == reserved) continue;
            // The reserved cell is only worth taking early if it wins at once.
            if (maximizingPlayerTurn && index == reserved && maxRemaining > 1) {
                board[index] = 2;
                boolean immediate = BoardSolver.hasWinningLine(board, lines, 2);
                board[index] = 0;
                if (!immediate) continue;
            }
            // Placing, recursing and then clearing the cell keeps the board unchanged for the next
            // loop pass and for the caller.
            board[index] = marker;
            int score = BoardSolver.bestScore(board, lines, reserved, !maximizingPlayerTurn, maximizingPlayerTurn ? maxRemaining - 1 : maxRemaining, maximizingPlayerTurn ? minRemaining : minRemaining - 1, depth + 1);
            board[index] = 0;
            best = maximizingPlayerTurn ? Math.max(best, score) : Math.min(best, score);
            hasMove = true;
        }
        // No legal cell for the side to move scores as a draw.
        return hasMove ? best : 0;
    }
}
