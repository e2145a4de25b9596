/*
 * Checks that the circe encoder and decoder from CirceCodecFromAvro turn Order into a plain JSON
 * object of its fields and read it back, and that JSON not fitting the record decodes to a failure
 * rather than throwing.
 */
package io.alrelin.avro

import io.circe.{DecodingFailure, Json}
import org.junit.Assert.*
import org.junit.Test

case class Order(id: String, amount: Int)

class CirceCodecFromAvroTest:

  private val encoder = CirceCodecFromAvro.deriveEncoder[Order]
  private val decoder = CirceCodecFromAvro.deriveDecoder[Order]

  @Test def encodesToAvroJsonAndDecodesBack(): Unit =
    val json = encoder(Order("a1", 3))
    assertEquals(Json.obj("id" -> Json.fromString("a1"), "amount" -> Json.fromInt(3)), json)
    assertEquals(Right(Order("a1", 3)), decoder.decodeJson(json))

  @Test def jsonNotFittingTheSchemaIsADecodingFailure(): Unit =
    // Here id is a number instead of a string and amount is absent, so the object fits the record
    // in neither field.
    val result = decoder.decodeJson(Json.obj("id" -> Json.fromInt(1)))
    assertTrue(result.left.exists(_.isInstanceOf[DecodingFailure]))
