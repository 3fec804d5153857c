package com.obnenor.minigame.chess

/** 체스 기물 (빈 칸은 EMPTY) */
class ChessPiece(val type: PieceType, val color: PieceColor) {
    companion object {
        val EMPTY = ChessPiece(PieceType.NONE, PieceColor.NONE)
    }
}
