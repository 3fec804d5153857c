/*
 * Checks ChessLogic's move rules directly on its 8 × 8 board. In board[r][c], black's back rank is
 * row 0, white's is row 7, and white moves first. Positions start either from the standard setup
 * or from bare(), which keeps only the two kings, and pieces are dropped straight into board.
 * play() asserts that each four-number group (from row, from column, to row, to column) is legal
 * before makeMove applies it, so a rejected move fails at that step.
 */
package com.obnenor.minigame.chess

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChessLogicTest {
    private fun w(t: PieceType) = ChessPiece(t, PieceColor.WHITE)
    private fun b(t: PieceType) = ChessPiece(t, PieceColor.BLACK)

    // Only the two kings left, on their starting squares
    private fun bare(): ChessLogic = ChessLogic().also { l ->
        for (r in 0..7) for (c in 0..7) l.board[r][c] = ChessPiece.EMPTY
        l.board[7][4] = w(PieceType.KING); l.board[0][4] = b(PieceType.KING)
    }

    private fun ChessLogic.play(vararg m: Int) {
        for (i in m.indices step 4) {
            assertTrue(isValidMove(m[i], m[i + 1], m[i + 2], m[i + 3]), "move ${m.slice(i..i + 3)}")
            makeMove(m[i], m[i + 1], m[i + 2], m[i + 3])
        }
    }

    @Test
    fun startPositionPawnsKnightsAndBlocking() {
        val l = ChessLogic()
        assertEquals(PieceType.KING, l.board[7][4].type)
        assertEquals(PieceColor.BLACK, l.board[0][3].color)
        assertFalse(l.isValidMove(1, 4, 2, 4), "black may not move first")
        // The e2 pawn may go one or two squares forward but not three, and may not step diagonally
        // onto an empty square.
        assertTrue(l.isValidMove(6, 4, 5, 4)); assertTrue(l.isValidMove(6, 4, 4, 4))
        assertFalse(l.isValidMove(6, 4, 3, 4)); assertFalse(l.isValidMove(6, 4, 5, 5), "pawn captures only")
        // b1 to c3 is a knight's L-shape; b1 to b3 is not.
        assertTrue(l.isValidMove(7, 1, 5, 2)); assertFalse(l.isValidMove(7, 1, 5, 1))
        assertFalse(l.isValidMove(7, 0, 5, 0), "rook blocked"); assertFalse(l.isValidMove(7, 2, 5, 4), "bishop blocked")
        assertFalse(l.isValidMove(7, 0, 6, 0), "own piece")
        l.play(6, 4, 4, 4)
        assertEquals(PieceColor.BLACK, l.currentTurn)
        // A piece on e6 blocks black's double step from e7 even though e5 itself is empty.
        l.board[2][4] = b(PieceType.KNIGHT)
        assertFalse(l.isValidMove(1, 4, 3, 4), "double step blocked")
        l.board[2][4] = ChessPiece.EMPTY
        // Black plays d7-d5, then the white e4 pawn takes on d5.
        l.play(1, 3, 3, 3, 4, 4, 3, 3)
        assertEquals(PieceType.PAWN, l.board[3][3].type); assertEquals(PieceColor.WHITE, l.board[3][3].color)
        assertFalse(l.isValidMove(1, 3, 2, 3), "no pawn left there")
    }

    @Test
    fun slidersAndKingOnOpenBoard() {
        val l = bare()
        l.board[4][3] = w(PieceType.QUEEN); l.board[4][0] = w(PieceType.ROOK); l.board[5][5] = w(PieceType.BISHOP)
        l.board[2][3] = b(PieceType.PAWN)
        assertTrue(l.isValidMove(4, 3, 2, 3), "queen captures"); assertFalse(l.isValidMove(4, 3, 1, 3), "queen blocked")
        // (4, 3) to (1, 6) is a clear diagonal; (2, 4) lies on neither a line nor a diagonal from
        // the queen.
        assertTrue(l.isValidMove(4, 3, 1, 6)); assertFalse(l.isValidMove(4, 3, 2, 4))
        // The rook's column up to (0, 0) is open, but along row 4 it cannot pass the queen on (4,
        // 3).
        assertTrue(l.isValidMove(4, 0, 0, 0)); assertTrue(l.isValidMove(4, 0, 4, 2)); assertFalse(l.isValidMove(4, 0, 4, 4), "rook through queen")
        assertFalse(l.isValidMove(4, 0, 3, 1))
        assertTrue(l.isValidMove(5, 5, 2, 2)); assertFalse(l.isValidMove(5, 5, 5, 6))
        // The king steps one square only.
        assertTrue(l.isValidMove(7, 4, 6, 4)); assertFalse(l.isValidMove(7, 4, 5, 4))
    }

    @Test
    fun noMoveMayLeaveOwnKingInCheck() {
        val l = bare()
        // Moving black's king to (0, 0) takes it off the e-file. The white rook on (6, 4) is then
        // pinned between the black rook on (2, 4) and its own king on (7, 4).
        l.board[6][4] = w(PieceType.ROOK); l.board[2][4] = b(PieceType.ROOK); l.board[0][3] = b(PieceType.ROOK)
        l.board[0][4] = ChessPiece.EMPTY; l.board[0][0] = b(PieceType.KING)
        assertFalse(l.isValidMove(6, 4, 6, 0), "pinned rook")
        assertTrue(l.isValidMove(6, 4, 2, 4), "capture along the pin")
        // The black rook on (0, 3) covers the whole d-file, so the king may not step to (7, 3).
        assertFalse(l.isValidMove(7, 4, 7, 3), "king into the rook's file")
        assertTrue(l.isValidMove(7, 4, 7, 5))
    }

    @Test
    fun castlingRules() {
        val l = ChessLogic()
        // Emptying f1 and g1 opens the king side only; b1, c1 and d1 still block the queen side.
        l.board[7][5] = ChessPiece.EMPTY; l.board[7][6] = ChessPiece.EMPTY
        assertFalse(l.isValidMove(7, 4, 7, 2), "queen side blocked")
        // Castling also moves the h1 rook to f1.
        l.play(7, 4, 7, 6)
        assertEquals(PieceType.KING, l.board[7][6].type); assertEquals(PieceType.ROOK, l.board[7][5].type)
        assertEquals(PieceColor.NONE, l.board[7][7].color)

        val through = ChessLogic()
        through.board[7][5] = ChessPiece.EMPTY; through.board[7][6] = ChessPiece.EMPTY; through.board[6][5] = ChessPiece.EMPTY
        // With f2 gone, this rook on f5 sees f1, the square the king crosses.
        through.board[3][5] = b(PieceType.ROOK)
        assertFalse(through.isValidMove(7, 4, 7, 6), "through an attacked square")

        val moved = ChessLogic()
        moved.board[7][5] = ChessPiece.EMPTY; moved.board[7][6] = ChessPiece.EMPTY
        // The king goes to f1 and back while black moves its a-pawn, so the position looks like
        // the start but castling is lost.
        moved.play(7, 4, 7, 5, 1, 0, 2, 0, 7, 5, 7, 4, 2, 0, 3, 0)
        assertFalse(moved.isValidMove(7, 4, 7, 6), "king has moved")
    }

    @Test
    fun enPassantAndPromotion() {
        val l = ChessLogic()
        // e4 a6 e5 d5: black's double step lands beside the white pawn, which may then take on d6.
        l.play(6, 4, 4, 4, 1, 0, 2, 0, 4, 4, 3, 4, 1, 3, 3, 3)
        assertTrue(l.isValidMove(3, 4, 2, 3))
        l.play(3, 4, 2, 3)
        assertEquals(PieceColor.NONE, l.board[3][3].color, "passed pawn taken")

        val p = bare()
        p.board[1][0] = w(PieceType.PAWN)
        // Reaching row 0 turns the pawn into a queen with no choice asked.
        p.play(1, 0, 0, 0)
        assertEquals(PieceType.QUEEN, p.board[0][0].type); assertEquals(PieceColor.WHITE, p.board[0][0].color)
    }

    @Test
    fun stalemateEndsTheGame() {
        val stale = bare()
        stale.board[0][4] = ChessPiece.EMPTY; stale.board[0][0] = b(PieceType.KING)
        // Queen to (1, 2) leaves the black king on (0, 0) out of check but with (0, 1), (1, 0) and
        // (1, 1) all covered, so the game ends with no winner.
        stale.board[2][1] = w(PieceType.KING); stale.board[7][4] = ChessPiece.EMPTY; stale.board[3][2] = w(PieceType.QUEEN)
        stale.play(3, 2, 1, 2)
        assertTrue(stale.isGameOver); assertEquals(PieceColor.NONE, stale.getWinner())
    }
}
