package com.example.audiocover.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "conversion_history")
data class ConversionEntity(
    @PrimaryKey val id: String,
    val inputName: String,
    val targetCodec: String,
    val status: String,
    val timestamp: Long
)
