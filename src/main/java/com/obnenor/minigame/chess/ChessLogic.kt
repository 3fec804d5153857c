/*
 * Keeps a chess position and enforces legal moves for the side to move. isValidMove screens a move
 * by bounds, turn and the piece's own movement, then plays it on a copied board and rejects it if
 * the mover's king is left attacked. makeMove applies the move to the real board, updates en
 * passant and castling rights, and passes the turn. It then searches every move of the new side to
 * settle checkmate or stalemate.
 */
package com.obnenor.minigame.chess

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

/**
 * 체스 규칙: 행 0이 먼 쪽(흑), 행 6~7에서 백이 먼저 둔다.
 */
class ChessLogic {
    companion object {
        const val SIZE = 8
        private val BACK_RANK = listOf(
            PieceType.ROOK, PieceType.KNIGHT, PieceType.BISHOP, PieceType.QUEEN,
            PieceType.KING, PieceType.BISHOP, PieceType.KNIGHT, PieceType.ROOK
        )
    }

    /**
     * Row 0 holds black's back rank and row 7 holds white's, both in BACK_RANK order, so kings
     * start in column 4 and the unmoved set matches these squares.
     */
    val board: Array<Array<ChessPiece>> = Array(SIZE) { r ->
        Array(SIZE) { c ->
            when (r) {
                0 -> ChessPiece(BACK_RANK[c], PieceColor.BLACK)
                1 -> ChessPiece(PieceType.PAWN, PieceColor.BLACK)
                6 -> ChessPiece(PieceType.PAWN, PieceColor.WHITE)
                7 -> ChessPiece(BACK_RANK[c], PieceColor.WHITE)
                else -> ChessPiece.EMPTY
            }
        }
    }
    var currentTurn = PieceColor.WHITE
        private set
    var isGameOver = false
        private set
    private var winner = PieceColor.NONE

    // Square a pawn skipped with its double step on the last move, capturable en passant
    private var enPassant: Pair<Int, Int>? = null
    // King and rook squares that have not been moved from or captured on; castling needs both
    private val unmoved = mutableSetOf(7 to 0, 7 to 4, 7 to 7, 0 to 0, 0 to 4, 0 to 7)

    fun getWinner(): PieceColor = winner

    fun isValidMove(fromR: Int, fromC: Int, toR: Int, toC: Int): Boolean {
        if (isGameOver) return false
        if (fromR !in 0 until SIZE || fromC !in 0 until SIZE || toR !in 0 until SIZE || toC !in 0 until SIZE) return false
        val piece = board[fromR][fromC]
        if (piece.color != currentTurn) return false
        if (!isPseudoLegal(fromR, fromC, toR, toC)) return false
        // Tried on a copy, so the real board is never touched
        val copy = Array(SIZE) { board[it].copyOf() }
        applyMove(copy, fromR, fromC, toR, toC)
        return !isInCheck(copy, piece.color)
    }

    /** Called only after isValidMove; passes the turn and settles mate or stalemate. */
    fun makeMove(fromR: Int, fromC: Int, toR: Int, toC: Int) {
        val piece = board[fromR][fromC]
        applyMove(board, fromR, fromC, toR, toC)
        // A double pawn step records the square between its start and end; for example, white
        // moving from (6,4) to (4,4) gives (5,4). Any other move clears it, so en passant is open
        // for one reply only.
        enPassant = if (piece.type == PieceType.PAWN && abs(toR - fromR) == 2) ((fromR + toR) / 2 to fromC) else null
        // Both the origin and the destination leave the set. This drops castling rights for a
        // moved king or rook, and for a rook captured on its home square.
        unmoved.remove(fromR to fromC)
        unmoved.remove(toR to toC)
        currentTurn = opposite(currentTurn)

        // The test is made for the side now to move. With no legal move, being in check means the
        // mover won by checkmate; otherwise it is stalemate, and winner stays NONE.
        if (!hasAnyValidMove()) {
            isGameOver = true
            winner = if (isInCheck(board, currentTurn)) piece.color else PieceColor.NONE
        }
    }

    private fun opposite(color: PieceColor) = if (color == PieceColor.WHITE) PieceColor.BLACK else PieceColor.WHITE

    /**
     * Tries every from and to square pair of the current side through isValidMove and returns at
     * the first legal move.
     */
    private fun hasAnyValidMove(): Boolean {
        for (fr in 0 until SIZE) for (fc in 0 until SIZE) {
            if (board[fr][fc].color != currentTurn) continue
            for (tr in 0 until SIZE) for (tc in 0 until SIZE) {
                if (isValidMove(fr, fc, tr, tc)) return true
            }
        }
        return false
    }

    // Moves the piece on b, including the en passant capture, the castling rook and promotion
    private fun applyMove(b: Array<Array<ChessPiece>>, fromR: Int, fromC: Int, toR: Int, toC: Int) {
        val piece = b[fromR][fromC]
        // A pawn moving diagonally onto an empty square can only be capturing en passant, and the
        // captured pawn stands beside it on the starting row.
        if (piece.type == PieceType.PAWN && fromC != toC && b[toR][toC].color == PieceColor.NONE) {
            b[fromR][toC] = ChessPiece.EMPTY
        }
        // A king moving two columns castles. For a king going from (7,4) to (7,6), the rook moves
        // from column 7 to column 5, the midpoint; for a king going to column 2, the rook comes
        // from column 0 to column 3.
        if (piece.type == PieceType.KING && abs(toC - fromC) == 2) {
            val rookFrom = if (toC > fromC) 7 else 0
            b[fromR][(fromC + toC) / 2] = b[fromR][rookFrom]
            b[fromR][rookFrom] = ChessPiece.EMPTY
        }
        // A pawn reaching row 0 or row 7 always becomes a queen.
        b[toR][toC] = if (piece.type == PieceType.PAWN && (toR == 0 || toR == SIZE - 1)) ChessPiece(PieceType.QUEEN, piece.color) else piece
        b[fromR][fromC] = ChessPiece.EMPTY
    }

    // The piece's own movement on the real board, before the check test
    private fun isPseudoLegal(fromR: Int, fromC: Int, toR: Int, toC: Int): Boolean {
        val piece = board[fromR][fromC]
        val target = board[toR][toC]
        if (target.color == piece.color) return false
        val dr = toR - fromR
        val dc = toC - fromC
        return when (piece.type) {
            PieceType.PAWN -> {
                // White pawns move toward row 0, so their direction is -1 and their double step
                // starts from row 6; black's direction is +1, from row 1.
                val dir = if (piece.color == PieceColor.WHITE) -1 else 1
                val startRow = if (piece.color == PieceColor.WHITE) 6 else 1
                when {
                    dc == 0 && dr == dir -> target.color == PieceColor.NONE
                    dc == 0 && dr == 2 * dir && fromR == startRow ->
                        target.color == PieceColor.NONE && board[fromR + dir][fromC].color == PieceColor.NONE
                    abs(dc) == 1 && dr == dir -> target.color != PieceColor.NONE || enPassant == (toR to toC)
                    else -> false
                }
            }
            PieceType.KING -> if (dr == 0 && abs(dc) == 2) canCastle(fromR, fromC, toC) else attacks(board, fromR, fromC, toR, toC)
            else -> attacks(board, fromR, fromC, toR, toC)
        }
    }

    private fun canCastle(row: Int, kingC: Int, toC: Int): Boolean {
        val color = board[row][kingC].color
        val rookC = if (toC > kingC) 7 else 0
        if ((row to kingC) !in unmoved || (row to rookC) !in unmoved) return false
        val rook = board[row][rookC]
        if (rook.type != PieceType.ROOK || rook.color != color) return false
        // Every square strictly between king and rook must be empty, so queenside castling also
        // needs column 1 clear.
        for (c in minOf(kingC, rookC) + 1 until maxOf(kingC, rookC)) {
            if (board[row][c].color != PieceColor.NONE) return false
        }
        // The king may not castle out of or through check; the landing square is left to isValidMove
        val enemy = opposite(color)
        return !isAttacked(board, row, kingC, enemy) && !isAttacked(board, row, (kingC + toC) / 2, enemy)
    }

    // Whether the piece at from attacks to on b (pawns diagonally, sliders with a clear path)
    private fun attacks(b: Array<Array<ChessPiece>>, fromR: Int, fromC: Int, toR: Int, toC: Int): Boolean {
        val piece = b[fromR][fromC]
        val dr = toR - fromR
        val dc = toC - fromC
        if (dr == 0 && dc == 0) return false
        return when (piece.type) {
            // Pawns are asked here only for their diagonal attack, and their forward moves are
            // judged in isPseudoLegal; so a pawn never counts as attacking the square in front of
            // it.
            PieceType.PAWN -> abs(dc) == 1 && dr == (if (piece.color == PieceColor.WHITE) -1 else 1)
            PieceType.KNIGHT -> (abs(dr) == 1 && abs(dc) == 2) || (abs(dr) == 2 && abs(dc) == 1)
            PieceType.KING -> max(abs(dr), abs(dc)) == 1
            PieceType.ROOK -> (dr == 0 || dc == 0) && pathClear(b, fromR, fromC, toR, toC)
            PieceType.BISHOP -> abs(dr) == abs(dc) && pathClear(b, fromR, fromC, toR, toC)
            PieceType.QUEEN -> (dr == 0 || dc == 0 || abs(dr) == abs(dc)) && pathClear(b, fromR, fromC, toR, toC)
            PieceType.NONE -> false
        }
    }

    /**
     * Walks from the square after from up to, but not including, to, moving by each direction's
     * sign. It relies on the caller having checked that both squares share a rank, file or
     * diagonal; for (7,0) to (7,3) it checks (7,1) and (7,2).
     */
    private fun pathClear(b: Array<Array<ChessPiece>>, fromR: Int, fromC: Int, toR: Int, toC: Int): Boolean {
        val sr = (toR - fromR).sign
        val sc = (toC - fromC).sign
        var r = fromR + sr
        var c = fromC + sc
        while (r != toR || c != toC) {
            if (b[r][c].color != PieceColor.NONE) return false
            r += sr; c += sc
        }
        return true
    }

    private fun isAttacked(b: Array<Array<ChessPiece>>, r: Int, c: Int, by: PieceColor): Boolean {
        for (fr in 0 until SIZE) for (fc in 0 until SIZE) {
            if (b[fr][fc].color == by && attacks(b, fr, fc, r, c)) return true
        }
        return false
    }

    /**
     * Finds the king of the given color and asks whether any opposing piece attacks it; if b has
     * no such king, the answer is false.
     */
    private fun isInCheck(b: Array<Array<ChessPiece>>, color: PieceColor): Boolean {
        for (r in 0 until SIZE) for (c in 0 until SIZE) {
            val p = b[r][c]
            if (p.type == PieceType.KING && p.color == color) return isAttacked(b, r, c, opposite(color))
        }
        return false
    }
}
