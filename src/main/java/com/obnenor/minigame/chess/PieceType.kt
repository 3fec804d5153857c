package com.obnenor.minigame.chess

/** 기물 종류. NONE은 빈 칸 */
enum class PieceType { KING, QUEEN, ROOK, BISHOP, KNIGHT, PAWN, NONE }
