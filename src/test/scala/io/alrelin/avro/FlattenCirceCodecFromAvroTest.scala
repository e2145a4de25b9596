/*
 * Tests the flattening codec on the sealed Shape family. Each case is written as its own fields
 * plus a "type" field, and decoding uses that field to pick the case again. A missing type field
 * must be a decoding failure. Encoding a lone case class or a one-field wrapper must throw.
 */
package io.alrelin.avro

import io.circe.{DecodingFailure, Json}
import org.junit.Assert.*
import org.junit.Test

sealed trait Shape
case class Circle(radius: Double) extends Shape
case class Square(side: Double)   extends Shape

case class Wrapper(value: Int)

class FlattenCirceCodecFromAvroTest:

  private val encoder = FlattenCirceCodecFromAvro.deriveEncoder[Shape]("type")
  private val decoder = FlattenCirceCodecFromAvro.deriveDecoder[Shape]("type")

  @Test def encodesFieldsWithTypeFieldAndDecodesBack(): Unit =
    val json = encoder(Square(2.0))
    // The type field holds the fully qualified class name, io.alrelin.avro.Square, not the short
    // name Square.
    assertEquals(Json.obj("side" -> Json.fromDoubleOrNull(2.0), "type" -> Json.fromString("io.alrelin.avro.Square")), json)
    assertEquals(Right(Square(2.0)), decoder.decodeJson(json))
    assertEquals(Right(Circle(1.5)), decoder.decodeJson(encoder(Circle(1.5))))

  @Test def jsonWithoutTypeFieldIsADecodingFailure(): Unit =
    val result = decoder.decodeJson(Json.obj("side" -> Json.fromDoubleOrNull(2.0)))
    assertTrue(result.left.exists(_.isInstanceOf[DecodingFailure]))

  @Test def encodingOtherShapesThrows(): Unit =
    // Neither Order nor Wrapper belongs to a sealed family, and the lambda wraps both derivation
    // and encoding, so a RuntimeException from either step passes.
    assertThrows(classOf[RuntimeException], () => FlattenCirceCodecFromAvro.deriveEncoder[Order]("type")(Order("a1", 3)))
    assertThrows(classOf[RuntimeException], () => FlattenCirceCodecFromAvro.deriveEncoder[Wrapper]("type")(Wrapper(1)))
