package io.alrelin.avro

import com.sksamuel.avro4s.{
  AvroInputStream, AvroOutputStream, Decoder as AvroDecoder, Encoder as AvroEncoder, SchemaFor
}
import io.circe.{Decoder, DecodingFailure, Encoder}

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import scala.util.Using

object CirceCodecFromAvro:

  def deriveEncoder[T](using schemaFor: SchemaFor[T], encoder: AvroEncoder[T]): Encoder[T] = Encoder.instance { value =>
    val out = new ByteArrayOutputStream()
    // using is a safe resource handler, it will close the resource whatever happens
    Using.resource(AvroOutputStream.json[T].to(out).build()) { os =>
      os.write(value)
      os.flush()
    }

    val string = new String(out.toByteArray, StandardCharsets.UTF_8)

    // Involves parsing again... better to use something like https://github.com/plokhotnyuk/jsoniter-scala which support both (or even Jackson)
    io.circe.parser.parse(string).toOption.getOrElse(throw new RuntimeException("This should never happen, AVRO produced an invalid JSON"))
  }

  def deriveDecoder[T](using schemaFor: SchemaFor[T], decoder: AvroDecoder[T]): Decoder[T] = Decoder.instance[T] { cursor =>
    Using(
        AvroInputStream.json[T]
          // this involves re-rendering the JSON... better to use something like https://github.com/plokhotnyuk/jsoniter-scala which support both (or even Jackson)
          .from(cursor.value.noSpaces.getBytes(StandardCharsets.UTF_8))
          .build(schemaFor.schema)
      ) { is =>
        // Only the first record is read. Empty input makes next() throw, which Using turns into a
        // Failure. That Failure ends up as a DecodingFailure with an empty history.
        is.tryIterator.next().toEither
      }
      .toEither
      .flatten
      .left
      .map(t => DecodingFailure.fromThrowable(t, List.empty))
  }
