/*
 * Builds circe codecs that turn avro4s's one-key JSON wrapper, named after the record type, into a
 * flat object carrying that type name in a caller-chosen field. The encoder runs
 * CirceCodecFromAvro's encoder and then unwraps its output. The decoder rewraps the input and
 * reads it with avro4s's JSON reader. Both sides must use the same typeField to round-trip.
 */
package io.alrelin.avro

import com.sksamuel.avro4s.{AvroInputStream, Decoder as AvroDecoder, Encoder as AvroEncoder, SchemaFor}
import io.circe.{Decoder, DecodingFailure, Encoder, Json, JsonObject, Printer}

import java.nio.charset.StandardCharsets
import scala.util.Using

object FlattenCirceCodecFromAvro:

  def deriveEncoder[T](typeField: String)(using schemaFor: SchemaFor[T], encoder: AvroEncoder[T]): Encoder[T] = {
    val originalEncoder = CirceCodecFromAvro.deriveEncoder[T]
    Encoder.instance { value =>
      val originalJson = originalEncoder(value)
      val cursor = originalJson.hcursor
      cursor.keys.map(_.toList) match
        // With typeField "kind", {"Cat":{"name":"x"}} becomes {"name":"x","kind":"Cat"}.
        case Some(avroType :: Nil) =>
          // trick is to replace the "{ "MyType": { fields } }" json object by "{ fields }"
          Json.fromJsonObject(
            cursor
                .downField(avroType)
                .as[JsonObject]
                .getOrElse(throw new RuntimeException(s"Unexpected json shape: ${originalJson.noSpaces}"))
                .add(typeField, Json.fromString(avroType))
          )
        // A circe Encoder cannot report failure, so any other shape, such as zero or several keys,
        // throws instead.
        case _ =>
          throw new RuntimeException(s"Unexpected json shape: ${originalJson.noSpaces}")
    }
  }

  def deriveDecoder[T](typeField: String)(using schemaFor: SchemaFor[T], decoder: AvroDecoder[T]): Decoder[T] = Decoder.instance[T] { cursor =>
    for {
      // A missing or non-string type field fails decoding before avro4s is involved.
      kind  <- cursor.downField(typeField).as[String]
      root <- cursor.as[JsonObject]
      // The type field is dropped before rewrapping, so {"kind":"Cat","name":"x"} becomes
      // {"Cat":{"name":"x"}}.
      avroJson = Json.fromJsonObject(JsonObject.singleton(kind, Json.fromJsonObject(root.remove(typeField))))
      result <- Using(
        AvroInputStream
          .json[T]
          // this involves re-rendering the JSON... better to use something like https://github.com/plokhotnyuk/jsoniter-scala which support both (or even Jackson)
          .from(Printer.noSpaces.printToByteBuffer(avroJson, StandardCharsets.UTF_8))
          .build(schemaFor.schema)
      ) { is =>
        // Only the first record is read, and stream and read errors both end up as a
        // DecodingFailure with empty history.
        is.tryIterator.next().toEither
      }.toEither.flatten.left.map(t => DecodingFailure.fromThrowable(t, List.empty))
    } yield result
  }
