package com.obnenor.minigame.chess

/** 기물 색. NONE은 빈 칸 또는 승자 없음 */
enum class PieceColor { WHITE, BLACK, NONE }
